// Stand-in for Kotlin's listOf(vararg elements).
package unnamed;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class kd {
    private kd() {}

    public static <T> List<T> C(T[] elements) {
        return CollectionsKt.listOf(elements);
    }
}
