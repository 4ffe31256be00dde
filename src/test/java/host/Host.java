package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;

import org.robolectric.RuntimeEnvironment;

import app.tauri.plugin.JSObject;
import app.tauri.plugin.PluginManager;

import backend.MailBackend;

import com.garvefen.app.MainActivity;
import com.garvefen.push.BahariMessagingService;
import com.garvefen.push.PushPlugin;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import device.AndroidKeyStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The host's part, as Android, Tauri's Rust core, FCM and the mail provider do it. */
public final class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    public final MailBackend server;
    public ActivityController<MainActivity> controller;
    public PushPlugin plugin;

    private Host(MailBackend server) {
        this.server = server;
    }

    /** The back end on loopback, Firebase, the key store, notifications allowed, the app in the background. */
    public static Host start() throws Exception {
        // Robolectric keeps one class loader for the whole run, so the runtime's state goes first.
        PluginManager.activities.clear();
        PluginManager.currentActivity = null;
        PluginManager.plugins.clear();
        Host host = new Host(MailBackend.start());
        FirebaseApp.initializeApp(host.app);
        AndroidKeyStore.install();
        shadowOf(host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        host.foreground(false);
        return host;
    }

    public void foreground(boolean on) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), Process.myPid(), null);
        info.importance = on ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(info));
    }

    /** Launches the app, and loads the plugin with the activity's WebView as the Rust core does. */
    public MainActivity launch(Intent intent) throws Exception {
        if (intent == null) intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        plugin = (PushPlugin) PluginManager.INSTANCE.load(controller.get().getWebView(), "push", PushPlugin.class.getName());
        return controller.get();
    }

    /** Runs a page command by name with its JSON args; a rejection is thrown with its message. */
    public JSObject run(String command, String args) throws Exception {
        JSObject result = PluginManager.INSTANCE.run("push", command, args).await(30);
        settle();
        return result;
    }

    /** Makes an account on the back end and switches notifications on for it through the page. */
    public String enable(String address) throws Exception {
        String auth = server.createAccount(address, address.substring(0, address.indexOf('@')));
        run("enable", new JSObject().put("email", address).put("server", server.url())
                .put("auth", auth).put("installId", "install-" + address).toString());
        return auth;
    }

    /** Waits until no other thread runs the app's code and the main looper is idle. */
    public void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!busy()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("background work did not end");
    }

    private static boolean busy() {
        for (java.util.Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            if (entry.getKey() == Thread.currentThread()) continue;
            // A thread that has only just started shows no frames yet.
            if (entry.getValue().length == 0 && !entry.getKey().isDaemon()) return true;
            for (StackTraceElement frame : entry.getValue()) {
                if (frame.getClassName().startsWith("com.garvefen.")) return true;
            }
        }
        return false;
    }

    /** Hands the pushes sent through FCM to this device's messaging service. */
    public int deliver() throws InterruptedException {
        settle();
        List<RemoteMessage> pushes = messaging().take();
        BahariMessagingService service = Robolectric.setupService(BahariMessagingService.class);
        for (RemoteMessage push : pushes) service.onMessageReceived(push);
        settle();
        return pushes.size();
    }

    /** FCM rotates the token and tells the service. */
    public String newToken() throws InterruptedException {
        String token = messaging().newToken();
        Robolectric.setupService(BahariMessagingService.class).onNewToken(token);
        settle();
        return token;
    }

    public static FirebaseMessaging messaging() {
        return FirebaseMessaging.getInstance(FirebaseApp.getInstance());
    }

    /** The posted notifications, oldest first. */
    public List<Notification> notifications() {
        return new ArrayList<>(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications());
    }

    /** Taps a notification: Android starts its activity intent, which reaches the running app. */
    public void tap(Notification notification) throws Exception {
        notification.contentIntent.send();
        Intent started = shadowOf(app).getNextStartedActivity();
        controller.newIntent(started);
        settle();
    }

    /** Presses a notification's button; a reply button takes the typed text. */
    public void press(Notification.Action action, String typed) throws Exception {
        send(action, typed);
        settle();
    }

    /** Presses the button without waiting for the work it starts. */
    public void send(Notification.Action action, String typed) throws Exception {
        Intent fill = new Intent();
        if (action.getRemoteInputs() != null && typed != null) {
            Bundle results = new Bundle();
            results.putCharSequence(action.getRemoteInputs()[0].getResultKey(), typed);
            RemoteInput.addResultsToIntent(action.getRemoteInputs(), fill, results);
        }
        action.actionIntent.send(app, 0, fill);
    }

    public static String title(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    public static String text(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    public void stop() {
        server.stop();
    }
}
