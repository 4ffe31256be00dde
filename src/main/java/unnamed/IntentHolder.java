package unnamed;

import android.content.Intent;

/**
 * Carrier wrapping an Intent together with a completer.
 */
public final class IntentHolder {

    public final Completer pending;

    /** The wrapped Intent. */
    public final Intent intent;

    /**
     * Wraps {@code intent}.
     */
    public IntentHolder(Intent intent) {
        // Every holder creates its own Completer; none is passed in.
        this.pending = new Completer();
        this.intent = intent;
    }
}
