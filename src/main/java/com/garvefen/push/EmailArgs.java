package com.garvefen.push;

import app.tauri.annotation.InvokeArg;

import unnamed.is;

@InvokeArg
public final class EmailArgs {
    public String email;

    /**
     * A missing email is reported and then thrown, never returned as null.
     */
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
}
