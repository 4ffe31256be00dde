/*
 * Robolectric tests, through the HostTest harness, of what a posted mail notification offers: its
 * Copy, Mark as read and Reply buttons fired through their own PendingIntents, the tap that opens
 * the message, and the page's openSettings command. Each test enables an account, has the fake
 * server deliver mail, then lets host.deliver push it so a notification appears. The checks then
 * read both the notification manager and the server's stored mail, folders and submissions. A
 * notification is looked up by the tag account:id with id 1, so the result of an action is read
 * back from the same slot it replaced or cancelled.
 */
package com.garvefen.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import app.tauri.plugin.JSObject;

import host.Host;
import host.HostTest;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The notification's buttons and tap, fired through its own PendingIntents, and the page's openSettings. */
public class ActionsTest extends HostTest {
    /** Mail from Juma to ME, notified through the relay; returns its id. */
    private String mail(String subject, JSONObject extra) throws Exception {
        // The fake server stores the message and returns its id; host.deliver then hands the
        // relay's push to the app, which posts the notification.
        String id = host.server.deliver(ME, "Juma Otieno", "juma@example.com", subject, "Today?", extra);
        host.deliver();
        return id;
    }

    private Notification shown(String account, String id) {
        // Answers null once the notification is cancelled, which is how the tests check that an
        // action dismissed it.
        return shadowOf(host.app.getSystemService(NotificationManager.class)).getNotification(account + ":" + id, 1);
    }

    private static Notification.Action button(Notification n, String title) {
        // Matched by prefix because some titles carry extra text, such as Copy followed by the
        // found code.
        for (Notification.Action action : n.actions) if (action.title.toString().startsWith(title)) return action;
        throw new AssertionError("no " + title);
    }

    /** Replies to the notification with the text; answers the notification left behind. */
    private Notification reply(String account, String id, String text) throws Exception {
        // The notification is read straight after pressing, so press must return only once the
        // reply's work has posted its outcome.
        host.press(button(shown(account, id), "Reply"), text);
        return shown(account, id);
    }

    @Test
    public void copyPutsTheCodeOnTheClipboardAsSensitiveAndCancels() throws Exception {
        host.enable(ME);
        // The body holds the code 583920, which the app finds and offers on the Copy button.
        String id = host.server.deliver(ME, "Juma Otieno", "juma@example.com", "Your code", "Your login code is 583920.");
        host.deliver();
        ClipboardManager clipboard = host.app.getSystemService(ClipboardManager.class);

        // A broadcast built here instead of the button's own PendingIntent must do nothing: the
        // notification stays and the clipboard stays empty.
        host.app.sendBroadcast(new Intent(host.app, NotificationActions.class).setAction(NotificationActions.COPY)
                .putExtra(MailCheck.EXTRA_ACCOUNT, ME).putExtra(MailCheck.EXTRA_MESSAGE, id));
        host.settle();
        assertNotNull(shown(ME, id));
        assertFalse(clipboard.hasPrimaryClip());

        // Only the Copy button's PendingIntent copies: the code goes on the clipboard, marked
        // sensitive in the clip description's extras, and the notification is cancelled.
        host.press(button(shown(ME, id), "Copy"), null);
        ClipData clip = clipboard.getPrimaryClip();
        assertEquals("583920", clip.getItemAt(0).getText().toString());
        assertTrue(clip.getDescription().getExtras().getBoolean("android.content.extra.IS_SENSITIVE"));
        assertNull(shown(ME, id));
    }

    @Test
    public void markAsReadCancelsAndSetsSeenOnTheServer() throws Exception {
        host.enable(ME);
        String id = mail("Lunch", null);
        host.press(button(shown(ME, id), "Mark as read"), null);
        assertNull(shown(ME, id));
        // The server's keywords map for the message now has $seen set to true.
        assertTrue(host.server.email(ME, id).optJSONObject("keywords").optBoolean("$seen"));
    }

    @Test
    public void replySendsThroughDraftsToTheReplyToThreadedAndSaysSent() throws Exception {
        host.enable(ME);
        // The replyTo address differs from the sender and there are two earlier references, so
        // both the recipient choice and the thread chain can be checked.
        String id = mail("Lunch", new JSONObject()
                .put("replyTo", new JSONArray().put(new JSONObject().put("name", "Juma").put("email", "juma@work.example.com")))
                .put("references", new JSONArray().put("<a@example.com>").put("<b@example.com>")));
        // The original's Message-ID, which should become inReplyTo and be appended to references.
        String messageId = host.server.email(ME, id).getJSONArray("messageId").getString(0);

        // The back end answers nothing while its lock is held, so the notification before the answer shows.
        Notification.Action reply = button(shown(ME, id), "Reply");
        synchronized (host.server) {
            // send fires the action without settling, unlike press, so this thread can look at the
            // interim state while the server is blocked.
            host.send(reply, "See you at one.");
            // Idling the main looper lets the interim notification post while the network call is
            // still waiting.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Sending reply…", Host.text(shown(ME, id)));
        }
        // Once the lock is released, settle lets the reply finish and post its result.
        host.settle();
        assertEquals("Reply sent", Host.text(shown(ME, id)));
        // The reply is made as a draft and then submitted, so Drafts ends empty and the sent copy
        // is the one named by the submission's emailId.
        assertTrue(host.server.emails(ME, "drafts").isEmpty());
        JSONObject sent = host.server.emails(ME, "sent").get(0);
        assertEquals(sent.getString("id"), host.server.submissions(ME).get(0).getString("emailId"));
        assertEquals("juma@work.example.com", sent.getJSONArray("to").getJSONObject(0).getString("email"));
        assertEquals("Re: Lunch", sent.getString("subject"));
        assertEquals("See you at one.", sent.getJSONObject("bodyValues").getJSONObject("text").getString("value"));
        // inReplyTo holds only the original's Message-ID.
        assertEquals(new JSONArray().put(messageId).toString(), sent.getJSONArray("inReplyTo").toString());
        // references are the original's references with its Message-ID appended: a, b, then
        // messageId.
        assertEquals(new JSONArray().put("<a@example.com>").put("<b@example.com>").put(messageId).toString(),
                sent.getJSONArray("references").toString());
        // The sent copy no longer carries the $draft keyword.
        assertFalse(sent.getJSONObject("keywords").has("$draft"));
        JSONObject keywords = host.server.email(ME, id).getJSONObject("keywords");
        // The original is marked both seen and answered.
        assertTrue(keywords.optBoolean("$seen") && keywords.optBoolean("$answered"));
    }

    @Test
    public void replyFailuresPutTheNotificationBackWithTheReason() throws Exception {
        host.enable(ME);
        String id = mail("Lunch", null);
        String bad = mail("List", new JSONObject().put("replyTo",
                new JSONArray().put(new JSONObject().put("name", "List").put("email", "list@localhost"))));
        Notification before = shown(ME, id);

        // A whitespace-only reply sends nothing and restores the original title and text
        // unchanged.
        Notification blank = reply(ME, id, "  ");
        assertEquals(Host.title(before), Host.title(blank));
        assertEquals(Host.text(before), Host.text(blank));

        // Every failure rewrites the text as "Reply not sent: <reason> Tap to open the message.",
        // built by failed().
        assertEquals(failed("invalid recipient address \"list@localhost\"."), Host.text(reply(ME, bad, "Hi")));
        // Drafts is empty after the refused recipient.
        assertTrue(host.server.emails(ME, "drafts").isEmpty());
        // The failures are staged so each stays in place for the next reply: missing Drafts, then
        // the deleted message, then revoked sign-in, then a stopped server; the later replies use
        // the second message because the first is gone.
        host.server.removeMailbox(ME, "drafts");
        assertEquals(failed("no Drafts folder."), Host.text(reply(ME, id, "Hi")));
        host.server.destroy(ME, id);
        assertEquals(failed("the message was deleted."), Host.text(reply(ME, id, "Hi")));
        host.server.revoke(ME);
        assertEquals(failed("you're signed out on this phone."), Host.text(reply(ME, bad, "Hi")));
        host.server.stop();
        assertEquals(failed("no connection."), Host.text(reply(ME, bad, "Hi")));
        // No failing reply reached submission.
        assertTrue(host.server.submissions(ME).isEmpty());
    }

    private static String failed(String reason) {
        return "Reply not sent: " + reason + " Tap to open the message.";
    }

    @Test
    public void tapOpensTheMessageAndTakeOpenHandsItOverOnce() throws Exception {
        host.enable(ME);
        String id = mail("Lunch", null);
        String open = new JSObject().put("open", new JSObject().put("account", ME).put("message", id)).toString();

        // Tapping runs the notification's content intent; the app then evaluates script in the
        // WebView to tell the page an open is waiting.
        host.tap(shown(ME, id));
        String poked = shadowOf(host.controller.get().getWebView()).getLastEvaluatedJavascript();
        assertTrue(String.valueOf(poked), String.valueOf(poked).contains("__bahariOpenPending"));
        // takeOpen hands the pending open over once and clears it, so the second call answers open
        // as null.
        assertEquals(open, host.run("takeOpen", "{}").toString());
        assertEquals("{\"open\":null}", host.run("takeOpen", "{}").toString());

        // A launch intent carrying the account and message extras records the same pending open as
        // a tap does.
        host.launch(host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName())
                .putExtra(MailCheck.EXTRA_ACCOUNT, ME).putExtra(MailCheck.EXTRA_MESSAGE, id));
        assertEquals(open, host.run("takeOpen", "{}").toString());
        assertEquals("{\"open\":null}", host.run("takeOpen", "{}").toString());
    }

    @Test
    public void openSettingsTriesEachScreenInOrderThenTheDetailsPage() throws Exception {
        String pkg = host.app.getPackageName();
        // With activity checking on, starting an intent that nothing resolves throws, so with no
        // resolve info every kind fails and openSettings answers opened false.
        shadowOf(host.app).checkActivities(true);
        assertNull(opened("battery"));

        // With only the app details page resolvable, every kind falls back to it.
        resolves(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + pkg)));
        for (String kind : new String[]{"battery", "notifications", "autostart"}) {
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened(kind).getAction());
        }
        // Once the specific screen resolves it is chosen ahead of the details page.
        resolves(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, opened("battery").getAction());
        resolves(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS));
        Intent notifications = opened("notifications");
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, notifications.getAction());
        // The notification settings screen is told which package through EXTRA_APP_PACKAGE.
        assertEquals(pkg, notifications.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        // The second and third vendor screens exist: the second opens.
        ComponentName second = new ComponentName("com.transsion.phonemaster",
                "com.cyin.himgr.applicationmanager.view.activities.AppManagerActivity");
        shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(second);
        shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.miui.securitycenter",
                "com.miui.permcenter.autostart.AutoStartManagementActivity"));
        assertEquals(second, opened("autostart").getComponent());
    }

    /** The screen openSettings started, or null when it answered {opened: false}. */
    private Intent opened(String kind) throws Exception {
        // The opened flag must agree with whether an activity was started; getNextStartedActivity
        // also consumes the start, so each call sees only its own.
        boolean opened = host.run("openSettings", new JSObject().put("kind", kind).toString()).getBoolean("opened");
        Intent started = shadowOf(host.app).getNextStartedActivity();
        assertEquals(opened, started != null);
        return started;
    }

    private void resolves(Intent intent) {
        // Registering resolve info for this exact intent makes the package manager resolve it; an
        // empty ActivityInfo is enough.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    @Test
    public void replyPicksTheAccountsIdentityElseOneOffMailDomainsElseTheFirst() throws Exception {
        // createAccount returns the auth value the phone signs in with.
        String owner = "amina@mail.example.com", auth = host.server.createAccount(owner, "Amina");
        host.server.addIdentity(owner, "Team", "team@example.com");
        host.server.addIdentity(owner, "Amina", "AMINA@Example.com");
        assertEquals("AMINA@Example.com", sentFrom(ME, auth, owner));
        // Signed in as an address that no identity matches, the reply goes from the Team identity
        // rather than the Amina one.
        assertEquals("team@example.com", sentFrom("someone@example.net", auth, owner));

        String other = "b@mail.example.com", otherAuth = host.server.createAccount(other, "B");
        host.server.addIdentity(other, "C", "c@mail.example.com");
        // Here the reply goes from the account's own address, not from the added identity on the
        // same domain.
        assertEquals(other, sentFrom("nobody@example.net", otherAuth, other));
    }

    /** The sending address of a reply from this phone signed in as {@code email} to the account {@code owner}. */
    private String sentFrom(String email, String auth, String owner) throws Exception {
        String id = host.server.deliver(owner, "Juma Otieno", "juma@example.com", "Lunch", "Today?");
        // Stores the account straight into the Vault with no relay device, so the phone is signed
        // in as email using the owner's auth; MailCheck.run then posts the owner's new mail under
        // that account.
        new Vault(host.app).put(new PushAccount(email, host.server.url(), auth, "install-" + email, null));
        new MailCheck(host.app).run(email);
        assertEquals("Reply sent", Host.text(reply(email, id, "Yes")));
        List<JSONObject> made = host.server.submissions(owner);
        // The last submission is this reply; its envelope's mailFrom is the address that was
        // chosen.
        return made.get(made.size() - 1).getJSONObject("envelope").getJSONObject("mailFrom").getString("email");
    }

    @Test
    public void replyKeepsAReSubjectAnswersFromOverAnEmptyReplyToAndThreadsOnTheMessageId() throws Exception {
        host.enable(ME);
        // An empty replyTo array sends the reply to the sender instead.
        String id = mail("RE: Lunch", new JSONObject().put("replyTo", new JSONArray()));
        String messageId = host.server.email(ME, id).getJSONArray("messageId").getString(0);
        assertEquals("Reply sent", Host.text(reply(ME, id, "Yes")));
        JSONObject sent = host.server.emails(ME, "sent").get(0);
        // A subject already starting with RE: is kept as it is, not given a second prefix.
        assertEquals("RE: Lunch", sent.getString("subject"));
        assertEquals("juma@example.com", sent.getJSONArray("to").getJSONObject(0).getString("email"));
        assertEquals(new JSONArray().put(messageId).toString(), sent.getJSONArray("inReplyTo").toString());
        // The original has no references, so references holds only its Message-ID.
        assertEquals(new JSONArray().put(messageId).toString(), sent.getJSONArray("references").toString());
    }
}
