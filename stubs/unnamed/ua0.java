// Stand-in for Kotlin's Regex: a compiled pattern and the search for all its matches.
package unnamed;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.text.Regex;
import kotlin.text.RegexOption;

public final class ua0 {
    public final Pattern d;

    public ua0(String pattern) {
        this.d = new Regex(pattern).toPattern();
    }

    /** {@code option} is a RegexOption's ordinal; 0 is IGNORE_CASE. */
    public ua0(int option, String pattern) {
        this.d = new Regex(pattern, RegexOption.values()[option]).toPattern();
    }

    /** The matches of {@code regex} in {@code text}, in order, found one by one as {@link gq} asks. */
    public static Matcher a(ua0 regex, CharSequence text) {
        return regex.d.matcher(text);
    }
}
