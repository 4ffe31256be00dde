// Stand-in for AndroidX's RemoteInput.getResultsFromIntent.
package unnamed;

import android.app.RemoteInput;
import android.content.Intent;
import android.os.Bundle;

public final class xa0 {
    private xa0() {}

    /** The typed remote-input results carried by the intent, or null. */
    public static Bundle c(Intent intent) {
        return RemoteInput.getResultsFromIntent(intent);
    }
}
