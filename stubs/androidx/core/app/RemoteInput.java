// Stand-in for AndroidX's RemoteInput, turned into the framework's android.app.RemoteInput.
package androidx.core.app;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import java.util.HashSet;

public class RemoteInput {
    private final String resultKey;
    private final CharSequence label;
    private final Bundle extras;
    private final HashSet<String> allowedDataTypes;

    public RemoteInput(String resultKey, CharSequence label, Bundle extras, HashSet<String> allowedDataTypes) {
        this.resultKey = resultKey;
        this.label = label;
        this.extras = extras;
        this.allowedDataTypes = allowedDataTypes;
    }

    android.app.RemoteInput toFramework() {
        // No choices or free-form setting are passed, so the framework defaults apply: free-form
        // text allowed, no choices.
        android.app.RemoteInput.Builder builder = new android.app.RemoteInput.Builder(resultKey).setLabel(label).addExtras(extras);
        if (Build.VERSION.SDK_INT >= 26) {
            for (String type : allowedDataTypes) builder.setAllowDataType(type, true);
        }
        return builder.build();
    }

    /** The typed remote-input results carried by the intent, or null. */
    public static Bundle getResultsFromIntent(Intent intent) {
        return android.app.RemoteInput.getResultsFromIntent(intent);
    }
}
