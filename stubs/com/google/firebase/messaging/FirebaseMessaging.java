// Stand-in for Firebase Cloud Messaging's client: this device's token, and the data messages
// sent to tokens, held until the host delivers them to the app's messaging service.
package com.google.firebase.messaging;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import com.google.firebase.FirebaseApp;

public class FirebaseMessaging {
    private static final List<Object[]> SENT = new ArrayList<>();
    private static FirebaseMessaging instance;

    /** Runs token requests. */
    public final Executor initExecutor = Executors.newSingleThreadExecutor();
    private volatile String token = UUID.randomUUID().toString();

    public static synchronized FirebaseMessaging getInstance(FirebaseApp app) {
        if (instance == null) instance = new FirebaseMessaging();
        return instance;
    }

    /** This device's messaging token. */
    public String token() {
        return token;
    }

    /** A new token for this device, as FCM rotates it; messages to the old one are not delivered. */
    public String newToken() {
        token = UUID.randomUUID().toString();
        return token;
    }

    /** What a server sends through FCM: a data message to a device's token. */
    public static void send(String token, Map<String, String> data) {
        synchronized (SENT) {
            SENT.add(new Object[]{token, data});
        }
    }

    /** Takes the messages sent so far, and returns those addressed to this device's token. */
    @SuppressWarnings("unchecked")
    public List<RemoteMessage> take() {
        List<RemoteMessage> mine = new ArrayList<>();
        synchronized (SENT) {
            for (Object[] sent : SENT) {
                if (sent[0].equals(token)) mine.add(new RemoteMessage((Map<String, String>) sent[1]));
            }
            SENT.clear();
        }
        return mine;
    }
}
