// Stand-in for AndroidX's NotificationCompat.Action.Builder, built on the framework's Notification.Action.Builder.
package unnamed;

import android.app.Notification;
import android.app.PendingIntent;
import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;

public class c40 {
    /** Allows generated replies. */
    public boolean d = true;
    /** Remote inputs, or null for none. */
    public ArrayList<ab0> f;
    /** Semantic action. */
    public int g;
    /** Shows a user interface. */
    public boolean h = true;
    private final int icon;
    private final CharSequence title;
    private final PendingIntent intent;

    public c40(int icon, CharSequence title, PendingIntent intent) {
        this.icon = icon;
        this.title = title;
        this.intent = intent;
    }

    @SuppressWarnings("deprecation")
    public Notification.Action a() {
        Notification.Action.Builder builder = new Notification.Action.Builder(icon, title, intent);
        if (f != null) for (ab0 input : f) builder.addRemoteInput(input.a());
        builder.setAllowGeneratedReplies(d);
        if (Build.VERSION.SDK_INT >= 28) builder.setSemanticAction(g);
        Bundle extras = new Bundle();
        extras.putBoolean("android.support.action.showsUserInterface", h);
        extras.putInt("android.support.action.semanticAction", g);
        builder.addExtras(extras);
        return builder.build();
    }
}
