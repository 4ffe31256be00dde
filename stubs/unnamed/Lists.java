// Stand-in for Kotlin's emptyList(): the shared empty, read-only list.
package unnamed;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class Lists {
    @SuppressWarnings("rawtypes")
    public static final List EMPTY = CollectionsKt.emptyList();

    private Lists() {}
}
