// Stand-in for Kotlin's CharSequence.split(vararg delimiters): every piece, empty ones included.
package unnamed;

import java.util.List;

import kotlin.text.StringsKt;

public final class Text {
    private Text() {}

    public static List<String> split(CharSequence text, char[] delimiters) {
        return StringsKt.split(text, delimiters, false, 0);
    }
}
