package com.garvefen.push;

public final class R {
    private R() {
    }
}
