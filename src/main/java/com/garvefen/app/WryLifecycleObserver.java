/*
 * Lifecycle observer shared through the single INSTANCE, in which only onCreate does any work. It
 * calls two Rust entry points in a fixed order, and every other lifecycle event is ignored.
 */
package com.garvefen.app;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

public final class WryLifecycleObserver implements DefaultLifecycleObserver {
    public static final WryLifecycleObserver INSTANCE = new WryLifecycleObserver();

    @Override
    public final void onStart(LifecycleOwner owner) {}

    @Override
    public final void onResume(LifecycleOwner owner) {}

    @Override
    public final void onPause(LifecycleOwner owner) {}

    @Override
    public final void onStop(LifecycleOwner owner) {}

    @Override
    public final void onDestroy(LifecycleOwner owner) {}

    @Override
    public final void onCreate(LifecycleOwner owner) {
        // Both calls run each time this observer receives onCreate, always in this order.
        Rust.onFirstActivityCreate();
        Rust.onFirstActivityCreateWry();
    }
}
