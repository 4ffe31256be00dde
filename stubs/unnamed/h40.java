// Stand-in for AndroidX's NotificationCompat styles; kind 0, the only one, is BigTextStyle.
package unnamed;

public class h40 {
    /** The big text. */
    public CharSequence f;

    public h40(int kind) {
        if (kind != 0) throw new IllegalArgumentException("Unknown notification style " + kind);
    }
}
