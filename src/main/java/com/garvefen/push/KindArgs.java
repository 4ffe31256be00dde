/*
 * Holds the kind argument of a plugin command; reading it while unset throws an exception naming
 * the field.
 */
package com.garvefen.push;

import app.tauri.annotation.InvokeArg;

import kotlin.jvm.internal.Intrinsics;

@InvokeArg
public final class KindArgs {
    public String kind;

    public String getKind() {
        if (kind == null) {
            Intrinsics.throwUninitializedPropertyAccessException("kind");
            throw null;
        }
        return kind;
    }

    public void setKind(final String value) {
        kind = value;
    }
}
