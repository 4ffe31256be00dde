/*
 * Runs the page's commands (enable, status, disable, health, test, verification) through
 * PushPlugin as the host harness loads it, against the fake mail and relay server, and checks the
 * Vault that stores linked accounts. Enable registers the phone with the relay and stores the
 * account encrypted, later commands look it up by email, and disable undoes both. A failed command
 * surfaces as Invoke.Rejected carrying the message the page would show.
 */
package com.garvefen.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;

import host.Host;
import host.HostTest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/** The page's account commands, through PushPlugin as the Tauri host loads it, against the back end. */
public class PushPluginTest extends HostTest {
    /**
     * Sends every field enable needs; installId is fixed so the stored PushAccount can be compared
     * whole.
     */
    private JSObject enable(String auth) throws Exception {
        return host.run("enable", new JSObject().put("email", ME).put("server", host.server.url())
                .put("auth", auth).put("installId", "install-1").toString());
    }

    /**
     * Returns the rejection message; a command that resolves instead fails the test.
     */
    private static String rejection(Host host, String command, String args) throws Exception {
        try {
            host.run(command, args);
        } catch (Invoke.Rejected rejected) {
            return rejected.getMessage();
        }
        throw new AssertionError(command + " was not rejected");
    }

    @Test
    public void enableRegistersStoresEncryptedAndSeedsTheUnread() throws Exception {
        String auth = host.server.createAccount(ME, "Amina");
        String old = host.server.deliver(ME, "Bank", "bank@example.com", "Statement", "Your statement");
        // Clears the queued pushes so this earlier mail is not delivered as new.
        host.messaging().take();

        JSObject result = enable(auth);
        assertTrue(result.getBoolean("supported"));
        String deviceId = result.getString("deviceId");
        // The returned url joins the server, /push-api/v1/devices/ and the device id.
        assertEquals(host.server.url() + "/push-api/v1/devices/" + deviceId, result.getString("url"));
        assertEquals("[\"" + ME + "\"]", host.run("status", "{}").getJSONArray("accounts").toString());
        Vault vault = new Vault(host.app);
        assertEquals(new PushAccount(ME, host.server.url(), auth, "install-1", deviceId), vault.accounts().get(0));
        // The raw preference value holds neither the email nor the auth value, so the stored
        // accounts are not plain text.
        String stored = host.app.getSharedPreferences("bahari_push", Context.MODE_PRIVATE).getString("accounts", "");
        assertFalse(stored.contains(ME) || stored.contains(auth));
        // Mail already unread when enabling is recorded as notified, so it is never posted later.
        assertTrue(vault.notified(ME).contains(old));
    }

    @Test
    public void enableRejectsMissingFieldsWrongAuthAndAnswersUnsupportedWithoutFirebase() throws Exception {
        host.server.createAccount(ME, "Amina");
        String missing = rejection(host, "enable", new JSObject().put("email", ME)
                .put("server", host.server.url()).put("installId", "i").toString());
        // The missing-field message names the field that is absent.
        assertTrue(missing, missing.contains("auth"));
        assertEquals("not signed in", rejection(host, "enable", new JSObject().put("email", ME)
                .put("server", host.server.url()).put("auth", "Bearer wrong").put("installId", "i").toString()));

        // With no FirebaseApp instances, enable answers supported false and stores nothing.
        FirebaseApp.INSTANCES.clear();
        assertEquals("{\"supported\":false}", enable(host.server.createAccount("b@example.com", "B")).toString());
        assertTrue(new Vault(host.app).accounts().isEmpty());
    }

    @Test
    public void disableForgetsTheAccountAndUnregistersTheDevice() throws Exception {
        String auth = host.enable(ME);
        String deviceId = new Vault(host.app).accounts().get(0).getDeviceId();
        // Enable also writes a per-account inbox: key in a second preferences file, which disable
        // must remove.
        assertTrue(host.app.getSharedPreferences("bahari_push_state", Context.MODE_PRIVATE).contains("inbox:" + ME));

        host.run("disable", "{\"email\":\"" + ME + "\"}");
        assertTrue(new Vault(host.app).accounts().isEmpty());
        assertFalse(host.app.getSharedPreferences("bahari_push_state", Context.MODE_PRIVATE).contains("inbox:" + ME));
        // The relay itself now reports the device as unregistered.
        assertFalse(Relay.INSTANCE.status(host.server.url(), auth, deviceId).getBoolean("registered"));
    }

    @Test
    public void healthReportsEachDeviceAndTheDeviceState() throws Exception {
        host.enable(ME);
        JSObject before = host.run("health", "{}");
        JSONObject device = before.getJSONObject("devices").getJSONObject(ME);
        assertTrue(device.getBoolean("registered") && device.getBoolean("checked"));
        assertTrue(device.isNull("lastPush"));
        assertTrue(before.getBoolean("supported"));
        assertTrue(before.isNull("lastReceived"));
        // needsSetup is true exactly when a maker is reported, the battery is not unrestricted, or
        // background work is restricted.
        assertEquals(before.getBoolean("needsSetup"), !before.isNull("maker")
                || !before.getBoolean("batteryUnrestricted") || before.getBoolean("backgroundRestricted"));

        // Rounded down to the whole second, so 1234567 ms becomes 1234000 and a timestamp kept in
        // seconds still compares as not earlier.
        long sent = System.currentTimeMillis() / 1000 * 1000;
        host.run("test", "{\"email\":\"" + ME + "\"}");
        host.deliver();
        JSObject after = host.run("health", "{}");
        assertTrue(after.getJSONObject("devices").getJSONObject(ME).getLong("lastPush") >= sent);
        assertTrue(after.getLong("lastReceived") >= sent);

        // With the server failing, health still answers, reporting the device neither checked nor
        // registered.
        host.server.fail(500);
        JSONObject down = host.run("health", "{}").getJSONObject("devices").getJSONObject(ME);
        assertFalse(down.getBoolean("checked") || down.getBoolean("registered"));
    }

    @Test
    public void testSendsAPushAndRejectsAnAddressNotEnabled() throws Exception {
        host.enable(ME);
        assertTrue(host.run("test", "{\"email\":\"" + ME + "\"}").getBoolean("sent"));
        List<RemoteMessage> pushes = host.messaging().take();
        assertEquals(1, pushes.size());
        assertEquals("test", pushes.get(0).getData().get("type"));
        assertEquals(ME, pushes.get(0).getData().get("account"));

        // An address that was never enabled is rejected with the full sentence the user sees.
        assertEquals("Notifications aren't switched on for x@example.com on this phone.",
                rejection(host, "test", "{\"email\":\"x@example.com\"}"));
        host.server.fail(503);
        // A 503 from the server becomes the message "the server is unavailable".
        assertEquals("the server is unavailable", rejection(host, "test", "{\"email\":\"" + ME + "\"}"));
    }

    @Test
    public void verificationAnswersTheDevicesCode() throws Exception {
        host.enable(ME);
        String code = host.run("verification", "{\"email\":\"" + ME + "\"}").getString("code");
        assertTrue(code, code.matches("\\d{6}"));
        // An address not enabled answers code as null rather than being rejected.
        assertTrue(host.run("verification", "{\"email\":\"x@example.com\"}").isNull("code"));
    }

    @Test
    public void vaultKeepsOneEntryPerEmailAndTheLast300NotifiedIds() {
        Vault vault = new Vault(host.app);
        vault.put(new PushAccount(ME, "s1", "a1", "i", null));
        vault.put(new PushAccount("b@example.com", "s", "a", "i", "d"));
        vault.put(new PushAccount(ME, "s2", "a2", "i", "d2"));
        // Putting ME a second time replaces its old entry and moves it to the end: ME, b becomes
        // b, ME.
        assertEquals(2, vault.accounts().size());
        assertEquals(new PushAccount(ME, "s2", "a2", "i", "d2"), vault.accounts().get(1));

        List<String> ids = new ArrayList<>();
        for (int i = 0; i < 305; i++) ids.add("m" + i);
        vault.setNotified(ME, ids);
        // Only the last 300 ids are kept, so of m0 to m304 the first five are dropped.
        assertEquals(ids.subList(5, 305), new ArrayList<>(vault.notified(ME)));
        // remove returns the removed account and clears its notified ids; a second remove answers
        // null.
        assertEquals(new PushAccount(ME, "s2", "a2", "i", "d2"), vault.remove(ME));
        assertTrue(vault.notified(ME).isEmpty());
        assertNull(vault.remove(ME));
    }
}
