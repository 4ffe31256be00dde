/*
 * Carries the auth, email, installId and server arguments of a plugin command. Each getter throws
 * UninitializedPropertyAccessException naming its field if the value is null, so the fields must
 * be filled before they are read. Setters store whatever they are given, so setting null makes the
 * matching getter throw again.
 */
package com.garvefen.push;

import app.tauri.annotation.InvokeArg;

import kotlin.jvm.internal.Intrinsics;

@InvokeArg
public final class EnableArgs {
    public String auth;
    public String email;
    public String installId;
    public String server;

    public String getAuth() {
        if (auth == null) {
            Intrinsics.throwUninitializedPropertyAccessException("auth");
            throw null;
        }
        return auth;
    }

    public void setAuth(final String value) {
        auth = value;
    }

    public String getEmail() {
        if (email == null) {
            Intrinsics.throwUninitializedPropertyAccessException("email");
            throw null;
        }
        return email;
    }

    public void setEmail(final String value) {
        email = value;
    }

    public String getInstallId() {
        if (installId == null) {
            Intrinsics.throwUninitializedPropertyAccessException("installId");
            throw null;
        }
        return installId;
    }

    public void setInstallId(final String value) {
        installId = value;
    }

    public String getServer() {
        if (server == null) {
            Intrinsics.throwUninitializedPropertyAccessException("server");
            throw null;
        }
        return server;
    }

    public void setServer(final String value) {
        server = value;
    }
}
