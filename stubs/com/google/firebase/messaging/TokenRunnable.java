// Stand-in for Firebase's token request job: kind 7 puts the messaging token into the source's task.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.TaskCompletionSource;

public final class TokenRunnable implements Runnable {
    private final int kind;
    private final FirebaseMessaging messaging;
    private final TaskCompletionSource source;

    public TokenRunnable(int kind, FirebaseMessaging messaging, TaskCompletionSource source) {
        this.kind = kind;
        this.messaging = messaging;
        this.source = source;
    }

    @Override
    public void run() {
        if (kind == 7) source.task.complete(messaging.token());
    }
}
