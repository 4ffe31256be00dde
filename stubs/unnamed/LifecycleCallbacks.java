// Stand-in for AndroidX's DefaultLifecycleObserver: lifecycle events, each ignored unless overridden.
package unnamed;

public interface LifecycleCallbacks {
    default void onCreate(LifecycleHost owner) {}

    default void onStart(LifecycleHost owner) {}

    default void onResume(LifecycleHost owner) {}

    default void onPause(LifecycleHost owner) {}

    default void onStop(LifecycleHost owner) {}

    default void onDestroy(LifecycleHost owner) {}
}
