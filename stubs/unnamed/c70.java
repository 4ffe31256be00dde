// Stand-in for Kotlin's Pair: two values held together.
package unnamed;

public final class c70 {
    public final Object d;
    public final Object e;

    public c70(Object first, Object second) {
        this.d = first;
        this.e = second;
    }
}
