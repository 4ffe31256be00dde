package com.garvefen.push;

import app.tauri.annotation.InvokeArg;

import unnamed.is;

/**
 * Every getter throws instead of returning null when its field is unset. The setters accept
 * anything, so a null only surfaces on read.
 */
@InvokeArg
public final class EnableArgs {
    public String auth;
    public String email;
    public String installId;
    public String server;

    public String getAuth() {
        if (auth == null) {
            is.q("auth");
            throw null;
        }
        return auth;
    }

    public void setAuth(final String value) {
        auth = value;
    }

    public String getEmail() {
        if (email == null) {
            is.q("email");
            throw null;
        }
        return email;
    }

    public void setEmail(final String value) {
        email = value;
    }

    public String getInstallId() {
        if (installId == null) {
            is.q("installId");
            throw null;
        }
        return installId;
    }

    public void setInstallId(final String value) {
        installId = value;
    }

    public String getServer() {
        if (server == null) {
            is.q("server");
            throw null;
        }
        return server;
    }

    public void setServer(final String value) {
        server = value;
    }
}
