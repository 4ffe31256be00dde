// Stand-in for the iterator over a Kotlin Regex's findAll sequence: each next() is the following match.
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.regex.Matcher;

public final class gq implements Iterator<Object> {
    private final Matcher matcher;
    /** 0 not yet searched, 1 a match is waiting, 2 no more matches. */
    private int state;

    public gq(Matcher matcher) {
        this.matcher = matcher;
    }

    @Override
    public boolean hasNext() {
        if (state == 0) state = matcher.find() ? 1 : 2;
        return state == 1;
    }

    @Override
    public Object next() {
        if (!hasNext()) throw new NoSuchElementException();
        state = 0;
        return new p00(matcher.toMatchResult());
    }
}
