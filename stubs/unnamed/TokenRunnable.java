// Stand-in for Firebase's token request job: kind 7 puts the messaging token into the source's task.
package unnamed;

import com.google.firebase.messaging.FirebaseMessaging;

public final class TokenRunnable implements Runnable {
    private final int kind;
    private final FirebaseMessaging messaging;
    private final TaskSource source;

    public TokenRunnable(int kind, FirebaseMessaging messaging, TaskSource source) {
        this.kind = kind;
        this.messaging = messaging;
        this.source = source;
    }

    @Override
    public void run() {
        if (kind == 7) source.task.complete(messaging.token());
    }
}
