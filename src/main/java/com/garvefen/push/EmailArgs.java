/*
 * Holds the email argument of a plugin command; reading it before it is set throws an exception
 * naming the field.
 */
package com.garvefen.push;

import app.tauri.annotation.InvokeArg;

import kotlin.jvm.internal.Intrinsics;

@InvokeArg
public final class EmailArgs {
    public String email;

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
}
