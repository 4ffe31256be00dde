// Stand-in for AndroidX's NotificationManagerCompat.areNotificationsEnabled.
package unnamed;

import android.app.NotificationManager;

public final class t40 {
    private t40() {}

    public static boolean a(NotificationManager manager) {
        return manager.areNotificationsEnabled();
    }
}
