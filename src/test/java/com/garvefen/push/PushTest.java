/*
 * Tests what the messaging service does with each push type as FCM would deliver it. A mail push
 * triggers a mail check that posts notifications for new messages, a test push posts one
 * replaceable notice, other types only stamp the last-received time, and a new token re-registers
 * every account. host.deliver hands queued relay pushes to the service and returns a count, and
 * host.settle waits for the background checks to finish.
 */
package com.garvefen.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;

import host.Host;
import host.HostTest;

import com.google.firebase.messaging.RemoteMessage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import org.json.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The relay's pushes, as FCM delivers them to BahariMessagingService. */
public class PushTest extends HostTest {
    @Test
    public void mailPushPostsTheNewMessage() throws Exception {
        host.enable(ME);
        // The newline and the space after it collapse to one space in the big text.
        host.server.deliver(ME, "Juma Otieno", "juma@example.com", "Your code", "Your login code is 583920.\n Thanks");
        assertEquals(1, host.deliver());
        List<Notification> shown = host.notifications();
        assertEquals(1, shown.size());
        Notification n = shown.get(0);
        assertEquals("Juma Otieno", Host.title(n));
        assertEquals("Your code", Host.text(n));
        // Three actions: Copy with the found code first and Reply third, whose remote input is
        // labelled after the sender.
        assertEquals(3, n.actions.length);
        assertEquals("Copy 583920", n.actions[0].title.toString());
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString().endsWith("Your login code is 583920. Thanks"));
        assertEquals(1, n.number);
        assertEquals(R.drawable.ic_stat_bahari, n.icon);
        assertTrue(n.extras.containsKey(Notification.EXTRA_LARGE_ICON));
        assertEquals("Reply to Juma Otieno", n.actions[2].getRemoteInputs()[0].getLabel().toString());
        // Delivering again pushes nothing, and no duplicate notification appears.
        assertEquals(0, host.deliver());
        assertEquals(1, host.notifications().size());
    }

    @Test
    public void testPushReplacesThePreviousTestNotification() throws Exception {
        host.enable(ME);
        host.run("test", "{\"email\":\"" + ME + "\"}");
        // Two test pushes share one notification slot, so a single notice remains, with no action
        // buttons.
        host.run("test", "{\"email\":\"" + ME + "\"}");
        host.deliver();
        List<Notification> shown = host.notifications();
        assertEquals(1, shown.size());
        assertEquals("Notifications are working.", Host.text(shown.get(0)));
        assertEquals(0, shown.get(0).actions == null ? 0 : shown.get(0).actions.length);
    }

    @Test
    public void otherPushesOnlyMarkThemReceived() throws Exception {
        host.enable(ME);
        host.server.deliver(ME, "Juma", "juma@example.com", "Hello", "Hi");
        host.messaging().take();
        // A push of another type, given straight to the service, sets lastReceived but posts
        // nothing.
        Robolectric.setupService(BahariMessagingService.class).onMessageReceived(new RemoteMessage(Map.of("type", "other")));
        assertTrue(Background.INSTANCE.lastReceived(host.app) > 0);
        assertTrue(host.notifications().isEmpty());
    }

    @Test
    public void newTokenReregistersEveryAccountDespiteOneFailing() throws Exception {
        host.enable("a@example.com");
        String auth = host.enable(ME);
        host.server.revoke("a@example.com");
        List<PushAccount> before = new Vault(host.app).accounts();
        // The relay forgot the phone, so registering again gives it a new device id.
        Relay.INSTANCE.unregister(host.server.url(), auth, before.get(1).getDeviceId());
        host.newToken();
        List<PushAccount> after = new Vault(host.app).accounts();
        // The account whose re-registration failed is left unchanged rather than dropped, while ME
        // gets a new device id and keeps receiving mail.
        assertEquals(before.get(0), after.get(0));
        assertNotEquals(before.get(1).getDeviceId(), after.get(1).getDeviceId());
        host.server.deliver(ME, "Juma", "juma@example.com", "After the new token", "Hi");
        assertEquals(1, host.deliver());
        assertEquals("After the new token", Host.text(host.notifications().get(0)));
    }

    @Test
    public void postsTheNewestFivePerCheckAndRecordsEveryId() throws Exception {
        host.enable(ME);
        host.enable("b@example.com");
        List<String> ids = new ArrayList<>();
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        for (int i = 1; i <= 7; i++) {
            // Message i arrives (10 - i) minutes ago, so message 1 is 9 minutes old and message 7,
            // the newest, is 3 minutes old.
            JSONObject at = new JSONObject().put("receivedAt", utc.format(new Date(System.currentTimeMillis() - (10 - i) * 60_000L)));
            // Message 7 has no sender name or address and a whitespace-only subject, to test the
            // fallbacks.
            ids.add(host.server.deliver(ME, "", i == 7 ? "" : "s@example.com", i == 7 ? " " : "Mail " + i, "x", at));
        }
        host.messaging().take();
        Robolectric.setupService(BahariMessagingService.class).onMessageReceived(
                new RemoteMessage(Map.of("type", "mail", "account", ME)));
        host.settle();
        Map<String, Notification> shown = new TreeMap<>();
        for (Notification n : host.notifications()) shown.put(Host.text(n), n);
        // Seven messages are new but only the newest five are posted, 3 to 7; the TreeMap sorts
        // them by text, and message 7 shows as (no subject).
        assertEquals(List.of("(no subject)", "Mail 3", "Mail 4", "Mail 5", "Mail 6"), new ArrayList<>(shown.keySet()));
        // With neither sender name nor address the title is New message; with only an address, the
        // address is the title.
        assertEquals("New message", Host.title(shown.get("(no subject)")));
        assertEquals("s@example.com", Host.title(shown.get("Mail 3")));
        assertEquals(ME, shown.get("Mail 3").extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
        // All seven ids are recorded as notified, including the two that were not posted.
        assertTrue(new Vault(host.app).notified(ME).containsAll(ids));
    }

    @Test
    public void silentInTheForegroundButStillRecorded() throws Exception {
        host.enable(ME);
        host.foreground(true);
        String id = host.server.deliver(ME, "Juma", "juma@example.com", "Hello", "Hi");
        host.deliver();
        // In the foreground nothing is posted, yet the id is still recorded so it is not posted
        // later.
        assertTrue(host.notifications().isEmpty());
        assertTrue(new Vault(host.app).notified(ME).contains(id));
    }

    @Test
    public void signedOutDropsTheAccountButAServerErrorSkipsIt() throws Exception {
        host.enable(ME);
        host.server.deliver(ME, "Juma", "juma@example.com", "Hello", "Hi");
        host.server.fail(500);
        host.deliver();
        assertTrue(host.notifications().isEmpty());
        // A 500 during the check posts nothing and keeps the account for a later try.
        assertEquals(1, new Vault(host.app).accounts().size());

        host.server.fail(0);
        host.server.revoke(ME);
        // run(null), naming no account, still checks ME; the revoked sign-in drops the account and
        // posts a notice asking to sign in again.
        new MailCheck(host.app).run(null);
        host.settle();
        List<Notification> shown = host.notifications();
        assertEquals(1, shown.size());
        assertTrue(Host.text(shown.get(0)).startsWith("Open Bahari Mail and sign in again"));
        assertTrue(new Vault(host.app).accounts().isEmpty());
    }

    @Test
    public void clearCancelsThisChannelsNotifications() throws Exception {
        host.enable(ME);
        host.server.deliver(ME, "Juma", "juma@example.com", "Hello", "Hi");
        host.deliver();
        assertEquals(1, host.notifications().size());
        // clear cancels the posted mail notification.
        host.run("clear", "{}");
        assertTrue(host.notifications().isEmpty());
    }
}
