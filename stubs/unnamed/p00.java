// Stand-in for Kotlin's MatchResult: one match, kept as Java's MatchResult.
package unnamed;

import java.util.regex.MatchResult;

public final class p00 {
    public final MatchResult a;

    public p00(MatchResult match) {
        this.a = match;
    }
}
