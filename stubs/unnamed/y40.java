// Stand-in for AndroidX's NotificationManagerCompat, over the framework's NotificationManager.
package unnamed;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

public class y40 {
    public final NotificationManager b;

    public y40(Context context) {
        this.b = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void a(String tag, int id, Notification notification) {
        b.notify(tag, id, notification);
    }
}
