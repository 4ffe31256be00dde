// Stand-in for Kotlin's `until`: the integer range from `from` up to, not including, `to`.
package unnamed;

import kotlin.ranges.RangesKt;

public final class Ranges {
    private Ranges() {}

    public static Iterable<Integer> until(int from, int to) {
        return RangesKt.until(from, to);
    }
}
