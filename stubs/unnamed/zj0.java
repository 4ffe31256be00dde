// Stand-in for AndroidX's ContextCompat.checkSelfPermission.
package unnamed;

import android.content.Context;

public final class zj0 {
    private zj0() {}

    /** PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED for this process. */
    public static int h(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
