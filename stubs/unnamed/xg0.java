// Stand-in for Kotlin's text extensions (StringsKt): trim, isBlank and indexOf.
package unnamed;

import kotlin.text.StringsKt;

public final class xg0 {
    private xg0() {}

    public static CharSequence L(CharSequence text) {
        return StringsKt.trim(text);
    }

    public static boolean G(CharSequence text) {
        return StringsKt.isBlank(text);
    }

    /** Index of {@code c} in {@code text}, or -1; the mask marks start index and ignoreCase as left at their defaults. */
    public static int E(char c, int mask, CharSequence text) {
        return StringsKt.indexOf(text, c, 0, false);
    }
}
