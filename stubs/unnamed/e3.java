// Stand-in for Kotlin's error(message): throws IllegalStateException with the message.
package unnamed;

public final class e3 {
    private e3() {}

    public static void m(Object message) {
        throw new IllegalStateException(message.toString());
    }
}
