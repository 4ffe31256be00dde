// Stand-in for AndroidX's LifecycleOwner: marks what has a lifecycle.
package unnamed;

public interface LifecycleHost {
}
