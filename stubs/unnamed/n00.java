// Stand-in for Kotlin's mapCapacity: a hash map's initial capacity for a number of entries.
package unnamed;

import kotlin.collections.MapsKt;

public final class n00 {
    private n00() {}

    public static int I(int expectedSize) {
        return MapsKt.mapCapacity(expectedSize);
    }
}
