package com.garvefen.app;

import unnamed.LifecycleCallbacks;
import unnamed.LifecycleHost;

/**
 * Stateless observer shared through INSTANCE. Only the create event does any work.
 */
public final class WryLifecycleObserver implements LifecycleCallbacks {
    public static final WryLifecycleObserver INSTANCE = new WryLifecycleObserver();

    @Override
    public final void onStart(LifecycleHost owner) {}

    @Override
    public final void onResume(LifecycleHost owner) {}

    @Override
    public final void onPause(LifecycleHost owner) {}

    @Override
    public final void onStop(LifecycleHost owner) {}

    @Override
    public final void onDestroy(LifecycleHost owner) {}

    @Override
    public final void onCreate(LifecycleHost owner) {
        // The generic Rust hook runs before the Wry-specific one; keep that order.
        Rust.onFirstActivityCreate();
        Rust.onFirstActivityCreateWry();
    }
}
