// Stand-in for AndroidX's RemoteInput, turned into the framework's android.app.RemoteInput.
package unnamed;

import android.app.RemoteInput;
import android.os.Build;
import android.os.Bundle;

import java.util.HashSet;

public class ab0 {
    private final String resultKey;
    private final CharSequence label;
    private final Bundle extras;
    private final HashSet<String> allowedDataTypes;

    public ab0(String resultKey, CharSequence label, Bundle extras, HashSet<String> allowedDataTypes) {
        this.resultKey = resultKey;
        this.label = label;
        this.extras = extras;
        this.allowedDataTypes = allowedDataTypes;
    }

    public RemoteInput a() {
        RemoteInput.Builder builder = new RemoteInput.Builder(resultKey).setLabel(label).addExtras(extras);
        if (Build.VERSION.SDK_INT >= 26) {
            for (String type : allowedDataTypes) builder.setAllowDataType(type, true);
        }
        return builder.build();
    }
}
