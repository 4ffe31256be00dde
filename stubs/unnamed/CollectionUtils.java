// Stand-in for Kotlin's collection extensions (CollectionsKt): joinToString, firstOrNull, takeLast and toList.
package unnamed;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class CollectionUtils {
    private CollectionUtils() {}

    /** Joins with {@code separator}; the mask leaves prefix, postfix, limit, truncated and transform at their defaults. */
    public static String joinToString(Iterable<?> items, CharSequence separator, Object unused, int mask) {
        return CollectionsKt.joinToString(items, separator, "", "", -1, "...", null);
    }

    public static Object firstOrNull(Iterable<?> items) {
        return CollectionsKt.firstOrNull(items);
    }

    public static <T> List<T> takeLast(int n, List<? extends T> items) {
        return CollectionsKt.takeLast(items, n);
    }

    public static <T> List<T> toList(Iterable<? extends T> items) {
        return CollectionsKt.toList(items);
    }
}
