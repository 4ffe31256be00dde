// Stand-in for the app's Rust core: records each start-up hook in the order it ran.
package com.garvefen.app;

import java.util.ArrayList;
import java.util.List;

public final class Rust {
    /** The hooks that ran, in order. */
    public static final List<String> calls = new ArrayList<>();

    private Rust() {}

    public static void onFirstActivityCreate() {
        calls.add("onFirstActivityCreate");
    }

    public static void onFirstActivityCreateWry() {
        calls.add("onFirstActivityCreateWry");
    }
}
