// Stand-in for AndroidX's NotificationCompat (Builder, BigTextStyle, Action.Builder), built on the framework's Notification.
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;

public class NotificationCompat {
    private static final int MAX_CHARSEQUENCE_LENGTH = 5 * 1024;

    public static class Builder {
        /** Holds the small icon in {@code icon} and the flag bits set through {@link #setFlag}. */
        public Notification mNotification = new Notification();
        public ArrayList<Notification.Action> mActions = new ArrayList<>();
        public CharSequence mContentTitle;
        public CharSequence mContentText;
        public PendingIntent mContentIntent;
        public int mNumber;
        public CharSequence mSubText;
        public boolean mProgressIndeterminate;
        public String mGroupKey;
        public String mCategory;
        public int mColor;
        public int mBadgeIcon;
        public long mTimeout;
        private final Context context;
        private final String channelId;
        private Bitmap largeIcon;
        private BigTextStyle style;

        public Builder(Context context, String channelId) {
            this.context = context;
            this.channelId = channelId;
        }

        /** Sets or clears a Notification flag bit, e.g. 16 auto-cancel or 8 only-alert-once. */
        public void setFlag(int flag, boolean on) {
            if (on) mNotification.flags |= flag;
            else mNotification.flags &= ~flag;
        }

        public void setLargeIcon(Bitmap icon) {
            largeIcon = icon;
        }

        /** The style; null for none. */
        public void setStyle(BigTextStyle style) {
            this.style = style;
        }

        public Notification build() {
            Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                    ? new Notification.Builder(context, channelId)
                    : new Notification.Builder(context);
            // Of the flag bits, only auto-cancel and only-alert-once reach the notification;
            // others set with setFlag, such as ongoing, are dropped, while AndroidX's builder
            // carries them too.
            builder.setWhen(mNotification.when)
                    .setSmallIcon(mNotification.icon)
                    .setContentTitle(mContentTitle)
                    .setContentText(mContentText)
                    .setSubText(mSubText)
                    .setGroup(mGroupKey)
                    .setCategory(mCategory)
                    .setColor(mColor)
                    .setNumber(mNumber)
                    .setLargeIcon(largeIcon)
                    .setContentIntent(mContentIntent)
                    .setAutoCancel((mNotification.flags & Notification.FLAG_AUTO_CANCEL) != 0)
                    .setOnlyAlertOnce((mNotification.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0);
            for (Notification.Action action : mActions) builder.addAction(action);
            // Only the big text is carried, as this BigTextStyle has no big title or summary,
            // unlike AndroidX's.
            if (style != null) builder.setStyle(new Notification.BigTextStyle().bigText(style.mBigText));
            if (mProgressIndeterminate) builder.setProgress(0, 0, true);
            if (Build.VERSION.SDK_INT >= 26) {
                builder.setBadgeIconType(mBadgeIcon);
                if (mTimeout > 0) builder.setTimeoutAfter(mTimeout);
            }
            return builder.build();
        }

        /** Caps a text at 5120 characters; null stays null. */
        public static CharSequence limitCharSequenceLength(CharSequence text) {
            if (text == null || text.length() <= MAX_CHARSEQUENCE_LENGTH) return text;
            return text.subSequence(0, MAX_CHARSEQUENCE_LENGTH);
        }
    }

    public static class BigTextStyle {
        public CharSequence mBigText;
    }

    public static class Action {
        public static class Builder {
            public boolean mAllowGeneratedReplies = true;
            /** Remote inputs, or null for none. */
            public ArrayList<RemoteInput> mRemoteInputs;
            public int mSemanticAction;
            public boolean mShowsUserInterface = true;
            private final int icon;
            private final CharSequence title;
            private final PendingIntent intent;

            public Builder(int icon, CharSequence title, PendingIntent intent) {
                this.icon = icon;
                this.title = title;
                this.intent = intent;
            }

            @SuppressWarnings("deprecation")
            public Notification.Action build() {
                Notification.Action.Builder builder = new Notification.Action.Builder(icon, title, intent);
                if (mRemoteInputs != null) for (RemoteInput input : mRemoteInputs) builder.addRemoteInput(input.toFramework());
                builder.setAllowGeneratedReplies(mAllowGeneratedReplies);
                if (Build.VERSION.SDK_INT >= 28) builder.setSemanticAction(mSemanticAction);
                Bundle extras = new Bundle();
                extras.putBoolean("android.support.action.showsUserInterface", mShowsUserInterface);
                extras.putInt("android.support.action.semanticAction", mSemanticAction);
                builder.addExtras(extras);
                return builder.build();
            }
        }
    }
}
