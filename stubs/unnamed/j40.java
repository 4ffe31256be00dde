// Stand-in for AndroidX's NotificationCompat.Builder, built on the framework's Notification.Builder.
package unnamed;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

import java.util.ArrayList;

public class j40 {
    private static final int MAX_CHARSEQUENCE_LENGTH = 5 * 1024;

    /** Holds the small icon in {@code icon} and the flag bits set through {@link #d}. */
    public Notification A = new Notification();
    public ArrayList<Notification.Action> b = new ArrayList<>();
    public CharSequence e;
    public CharSequence f;
    public PendingIntent g;
    public int i;
    public CharSequence n;
    public boolean o;
    public String p;
    public String s;
    public int u;
    public int x;
    public long y;
    private final Context context;
    private final String channelId;
    private Bitmap largeIcon;
    private h40 style;

    public j40(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
    }

    /** Sets or clears a Notification flag bit, e.g. 16 auto-cancel or 8 only-alert-once. */
    public void d(int flag, boolean on) {
        if (on) A.flags |= flag;
        else A.flags &= ~flag;
    }

    public void e(Bitmap icon) {
        largeIcon = icon;
    }

    /** The style; null for none. */
    public void f(h40 style) {
        this.style = style;
    }

    public Notification a() {
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(context, channelId)
                : new Notification.Builder(context);
        builder.setWhen(A.when)
                .setSmallIcon(A.icon)
                .setContentTitle(e)
                .setContentText(f)
                .setSubText(n)
                .setGroup(p)
                .setCategory(s)
                .setColor(u)
                .setNumber(i)
                .setLargeIcon(largeIcon)
                .setContentIntent(g)
                .setAutoCancel((A.flags & Notification.FLAG_AUTO_CANCEL) != 0)
                .setOnlyAlertOnce((A.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0);
        for (Notification.Action action : b) builder.addAction(action);
        if (style != null) builder.setStyle(new Notification.BigTextStyle().bigText(style.f));
        if (o) builder.setProgress(0, 0, true);
        if (Build.VERSION.SDK_INT >= 26) {
            builder.setBadgeIconType(x);
            if (y > 0) builder.setTimeoutAfter(y);
        }
        return builder.build();
    }

    /** Caps a text at 5120 characters; null stays null. */
    public static CharSequence b(CharSequence text) {
        if (text == null || text.length() <= MAX_CHARSEQUENCE_LENGTH) return text;
        return text.subSequence(0, MAX_CHARSEQUENCE_LENGTH);
    }
}
