// Stand-in for Kotlin's Intrinsics: null-safe equality and the unset lateinit property error.
package unnamed;

import kotlin.jvm.internal.Intrinsics;

public final class is {
    private is() {}

    public static boolean a(Object first, Object second) {
        return Intrinsics.areEqual(first, second);
    }

    /** Throws UninitializedPropertyAccessException naming the lateinit property that was read unset. */
    public static void q(String name) {
        Intrinsics.throwUninitializedPropertyAccessException(name);
    }
}
