/*
 * Bridges commands from the web page to push registration on Android. Network-bound commands are
 * handed to background workers, which resolve or reject the Invoke with JSON, while cheap ones
 * answer on the calling thread. Accounts registered with the relay are kept in the encrypted
 * Vault, keyed by email, and test, verification and per-device health checks can only reach an
 * account after enable has stored its deviceId there. Notification taps arrive as intents whose
 * extras are captured into a single pending "open" slot that the page drains with takeOpen, and a
 * new tap also nudges the page through a script call.
 */
package com.garvefen.push;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import app.tauri.annotation.Command;
import app.tauri.annotation.TauriPlugin;
import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSArray;
import app.tauri.plugin.JSObject;
import app.tauri.plugin.Plugin;

import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.TokenRunnable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

@TauriPlugin
public final class PushPlugin extends Plugin {

    /**
     * Built on the first getVault call rather than in the constructor, so the preferences file is
     * not opened until a command needs accounts.
     */
    private final Lazy<Vault> vault;
    private final Activity activity;
    private WebView web;
    /**
     * Written by remember when an intent arrives and read-and-cleared by takeOpen on the command
     * thread; volatile makes the latest captured tap visible to that other thread.
     */
    private volatile JSObject pendingOpen;

    public PushPlugin(Activity activity) {
        super(activity);
        this.activity = activity;
        this.vault = LazyKt.lazy(new VaultInit(this));
    }

    private static final Vault vaultBody(PushPlugin plugin) {
        return new Vault(plugin.activity);
    }

    private final Vault getVault() {
        return vault.getValue();
    }

    // Entry points called by the background job classes.
    public static Unit runTest(PushPlugin plugin, Invoke invoke, EmailArgs args) {
        return testBody(plugin, invoke, args);
    }

    public static Unit runVerification(PushPlugin plugin, Invoke invoke, EmailArgs args) {
        return verificationBody(plugin, invoke, args);
    }

    public static Vault newVault(PushPlugin plugin) {
        return vaultBody(plugin);
    }

    public static Unit runHealth(PushPlugin plugin, Invoke invoke) {
        return healthBody(plugin, invoke);
    }

    public static Unit runDisable(PushPlugin plugin, Invoke invoke, EmailArgs args) {
        return disableBody(plugin, args, invoke);
    }

    public static void runOnNewIntent(PushPlugin plugin) {
        plugin.onNewIntentBody();
    }

    public static Unit runEnable(PushPlugin plugin, Invoke invoke, EnableArgs args) {
        return enableBody(plugin, invoke, args);
    }

    @Command
    public void enable(final Invoke invoke) {
        EnableArgs args = invoke.parseArgs(EnableArgs.class);
        // Runs on a worker because enableBody blocks on the token wait and on the relay register
        // call; the Invoke is resolved from that worker.
        Workers.run("bahari-push-enable", new InvokeJob(this, invoke, args, InvokeJob.ENABLE));
    }

    private static final Unit enableBody(PushPlugin plugin, Invoke invoke, EnableArgs args) {
        try {
            String token = plugin.fcmToken();
            // A null token covers both Firebase not being set up and a failed or timed-out token
            // request, and either way the caller gets supported false with nothing registered or
            // stored.
            if (token == null) {
                JSObject unsupported = new JSObject();
                unsupported.put("supported", false);
                invoke.resolve(unsupported);
                return Unit.INSTANCE;
            }
            JSONObject registered = Relay.INSTANCE.register(
                    args.getServer(), args.getAuth(), args.getInstallId(), token);
            // The registration is saved before resolving so that a later disable can find the
            // deviceId and unregister it; putting the same email again replaces the older entry. A
            // response without deviceId or url throws and ends in the reject below.
            plugin.getVault().put(new PushAccount(
                    args.getEmail(), args.getServer(),
                    args.getAuth(), args.getInstallId(), registered.getString("deviceId")));
            new MailCheck(plugin.activity).seed(args.getEmail());
            JSObject result = new JSObject();
            result.put("supported", true);
            result.put("deviceId", registered.getString("deviceId"));
            result.put("url", registered.getString("url"));
            invoke.resolve(result);
        } catch (Exception error) {
            String message = error.getMessage();
            invoke.reject(message != null ? message : "Could not switch on notifications");
        }
        return Unit.INSTANCE;
    }

    @Command
    public void disable(final Invoke invoke) {
        EmailArgs args = invoke.parseArgs(EmailArgs.class);
        Workers.run("bahari-push-disable", new InvokeJob(this, invoke, args));
    }

    private static final Unit disableBody(PushPlugin plugin, EmailArgs args, Invoke invoke) {
        // Local state is dropped first and unconditionally, including the "inbox:" entry in a
        // separate preferences file, so disable resolves even when the account was never stored or
        // the relay can't be reached.
        PushAccount account = plugin.getVault().remove(args.getEmail());
        plugin.activity.getSharedPreferences("bahari_push_state", Context.MODE_PRIVATE)
                .edit().remove("inbox:" + args.getEmail()).apply();
        // The relay is only told when a device id was stored; its failures are swallowed so they
        // never block the resolve.
        if (account != null && account.getDeviceId() != null) {
            try {
                Relay.INSTANCE.unregister(
                        account.getServer(), account.getAuth(), account.getDeviceId());
            } catch (Throwable ignored) {
            }
        }
        invoke.resolve();
        return Unit.INSTANCE;
    }

    @Command
    public void openSettings(Invoke invoke) {
        KindArgs args = invoke.parseArgs(KindArgs.class);
        JSObject result = new JSObject();
        result.put("opened", Background.INSTANCE.open(activity, args.getKind()));
        invoke.resolve(result);
    }

    @Command
    public void health(final Invoke invoke) {
        Workers.run("bahari-push-health", new HealthJob(this, invoke));
    }

    private static final Unit healthBody(PushPlugin plugin, Invoke invoke) {
        // For each stored account the relay status is queried. A skipped or failed query leaves
        // state null, which reports registered false, checked false and lastPush null, so the page
        // can tell "not checked" from "not registered".
        Context applicationContext = plugin.activity.getApplicationContext();
        JSObject devices = new JSObject();
        for (PushAccount account : plugin.getVault().accounts()) {
            String deviceId = account.getDeviceId();
            JSONObject state = null;
            if (deviceId != null) {
                try {
                    state = Relay.INSTANCE.status(account.getServer(), account.getAuth(), deviceId);
                } catch (Throwable ignored) {
                }
            }
            JSObject device = new JSObject();
            device.put("registered", state != null ? state.optBoolean("registered", false) : false);
            Object lastPush = JSONObject.NULL;
            if (state != null) {
                Object raw = state.opt("lastPush");
                if (raw != null && !raw.equals(JSONObject.NULL)) {
                    // A numeric lastPush is scaled by 1000, so 1500 from the relay is reported as
                    // 1500000.0.
                    lastPush = ((Number) raw).doubleValue() * 1000.0;
                }
            }
            device.put("lastPush", lastPush);
            device.put("checked", state != null);
            devices.put(account.getEmail(), device);
        }
        Background background = Background.INSTANCE;
        String maker = background.maker();
        boolean batteryUnrestricted = background.batteryUnrestricted(applicationContext);
        boolean backgroundRestricted = background.backgroundRestricted(applicationContext);
        JSObject result = new JSObject();
        result.put("supported", plugin.firebaseReady());
        long received = background.lastReceived(applicationContext);
        // A zero or negative lastReceived is reported as null rather than as a number.
        result.put("lastReceived", received > 0L ? received : JSONObject.NULL);
        result.put("notificationsAllowed", background.notificationsAllowed(applicationContext));
        result.put("batteryUnrestricted", batteryUnrestricted);
        result.put("backgroundRestricted", backgroundRestricted);
        result.put("maker", maker == null ? JSONObject.NULL : maker);
        // Setup is flagged when a maker is reported or either background check fails: maker null,
        // unrestricted true and restricted false gives false, while the same values with any maker
        // string give true.
        result.put("needsSetup", maker != null || !batteryUnrestricted || backgroundRestricted);
        result.put("devices", devices);
        invoke.resolve(result);
        return Unit.INSTANCE;
    }

    @Command
    public void status(Invoke invoke) {
        // Reads the Vault on the calling thread with no network call, so only locally stored
        // emails are listed.
        JSONArray accounts = new JSArray();
        for (PushAccount account : getVault().accounts()) {
            accounts.put(account.getEmail());
        }
        JSObject result = new JSObject();
        result.put("supported", firebaseReady());
        result.put("accounts", accounts);
        invoke.resolve(result);
    }

    @Command
    public void test(Invoke invoke) {
        EmailArgs args = invoke.parseArgs(EmailArgs.class);
        Workers.run("bahari-push-test", new InvokeJob(this, invoke, args, InvokeJob.TEST));
    }

    private static final Unit testBody(PushPlugin plugin, Invoke invoke, EmailArgs args) {
        // Picks the first stored account whose email matches; with no match, or a match without a
        // deviceId, the call rejects with a message naming the email.
        PushAccount account = null;
        for (PushAccount candidate : plugin.getVault().accounts()) {
            if (Intrinsics.areEqual(candidate.getEmail(), args.getEmail())) {
                account = candidate;
                break;
            }
        }
        String deviceId = account != null ? account.getDeviceId() : null;
        if (deviceId == null) {
            invoke.reject("Notifications aren't switched on for " + args.getEmail() + " on this phone.");
            return Unit.INSTANCE;
        }
        try {
            Relay.INSTANCE.test(account.getServer(), account.getAuth(), account.getDeviceId());
            JSObject result = new JSObject();
            result.put("sent", true);
            invoke.resolve(result);
        } catch (HttpError error) {
            String message = error.getMessage();
            invoke.reject(message == null ? "The test couldn't be sent" : message);
        } catch (Exception error) {
            invoke.reject("No connection to Bahari Mail. Check your internet and try again.");
        }
        return Unit.INSTANCE;
    }

    @Command
    public void verification(Invoke invoke) {
        EmailArgs args = invoke.parseArgs(EmailArgs.class);
        Workers.run("bahari-push-verify", new InvokeJob(this, invoke, args, InvokeJob.VERIFICATION));
    }

    private static final Unit verificationBody(PushPlugin plugin, Invoke invoke, EmailArgs args) {
        try {
            PushAccount account = null;
            for (PushAccount candidate : plugin.getVault().accounts()) {
                if (Intrinsics.areEqual(candidate.getEmail(), args.getEmail())) {
                    account = candidate;
                    break;
                }
            }
            Object code = null;
            // A missing account or deviceId is not an error here: it resolves with code null, and
            // only an exception from the relay call rejects.
            if (account != null) {
                String deviceId = account.getDeviceId();
                if (deviceId != null) {
                    code = Relay.INSTANCE.verification(account.getServer(), account.getAuth(), deviceId);
                }
            }
            JSObject result = new JSObject();
            result.put("code", code == null ? JSONObject.NULL : code);
            invoke.resolve(result);
        } catch (Exception error) {
            String message = error.getMessage();
            invoke.reject(message == null ? "Could not check" : message);
        }
        return Unit.INSTANCE;
    }

    @Command
    public void clear(Invoke invoke) {
        // Failures while clearing are ignored, so this command always resolves.
        try {
            new MailCheck(activity).clear();
        } catch (Throwable ignored) {
        }
        invoke.resolve();
    }

    @Command
    public void takeOpen(Invoke invoke) {
        // Reading and then clearing the slot hands each captured tap to the page once; with
        // nothing pending, open is null.
        JSObject pending = pendingOpen;
        pendingOpen = null;
        JSObject result = new JSObject();
        result.put("open", pending != null ? pending : JSONObject.NULL);
        invoke.resolve(result);
    }

    @Override
    public void load(WebView webView) {
        this.web = webView;
        // Captures the launch intent as well, so a tap that started the app is queued before the
        // page asks for it.
        remember(activity.getIntent());
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Only intents that carried an account extra trigger the nudge, and it is posted to the
        // WebView because evaluateJavascript must run on the view's UI thread.
        if (remember(intent)) {
            WebView webView = web;
            if (webView != null) {
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        onNewIntentBody();
                    }
                });
            }
        }
    }

    private final void onNewIntentBody() {
        WebView webView = web;
        if (webView != null) {
            // The guard in the script makes it a no-op when the page has not defined the hook yet;
            // the tap then stays queued for a later takeOpen.
            webView.evaluateJavascript("window.__bahariOpenPending && window.__bahariOpenPending()", null);
        }
    }

    /**
     * Returns false and leaves any earlier pending tap untouched when the intent or its account
     * extra is missing. A missing message id is stored as null.
     */
    private final boolean remember(Intent intent) {
        if (intent == null) {
            return false;
        }
        String account = intent.getStringExtra("com.garvefen.push.ACCOUNT");
        if (account == null) {
            return false;
        }
        JSObject pending = new JSObject();
        pending.put("account", account);
        String uid = intent.getStringExtra("com.garvefen.push.MESSAGE");
        pending.put("message", uid != null ? uid : JSONObject.NULL);
        pendingOpen = pending;
        // The extras are removed after capture so the same intent, seen again through getIntent,
        // is not queued twice.
        intent.removeExtra("com.garvefen.push.ACCOUNT");
        intent.removeExtra("com.garvefen.push.MESSAGE");
        return true;
    }

    private final boolean firebaseReady() {
        List<FirebaseApp> apps;
        // The instances are copied under Firebase's lock, and the check passes when at least one
        // FirebaseApp has been initialized.
        synchronized (FirebaseApp.LOCK) {
            apps = new ArrayList<>(FirebaseApp.INSTANCES.values());
        }
        return !apps.isEmpty();
    }

    /**
     * Returns null instead of throwing for every failure, including a wait that ends without a
     * token.
     */
    private final String fcmToken() {
        if (!firebaseReady()) {
            return null;
        }
        try {
            FirebaseMessaging manager;
            synchronized (FirebaseMessaging.class) {
                manager = FirebaseMessaging.getInstance(FirebaseApp.getInstance());
            }
            // Requests the messaging token on Firebase's executor and waits for the result.
            TaskCompletionSource source = new TaskCompletionSource();
            manager.initExecutor.execute(new TokenRunnable(7, manager, source));
            return (String) Tasks.await(source.task, 20L);
        } catch (Exception ignored) {
            return null;
        }
    }
}
