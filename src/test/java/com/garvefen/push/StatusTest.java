/*
 * Checks that the push plugin's status command reports unsupported, with no accounts, while no
 * FirebaseApp exists, and supported once the default app is initialized, all within one launched
 * activity.
 */
package com.garvefen.push;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import app.tauri.plugin.JSObject;
import app.tauri.plugin.PluginManager;

import com.garvefen.app.MainActivity;
import com.google.firebase.FirebaseApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StatusTest {
    @Test
    public void statusIsUnsupportedUntilFirebaseIsInitialized() throws Exception {
        // Drops any FirebaseApp registered earlier in the run, so the first status call sees none.
        FirebaseApp.INSTANCES.clear();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        PluginManager.INSTANCE.load(activity.getWebView(), "push", PushPlugin.class.getName());

        // Waits up to ten seconds; a rejection would be thrown rather than returned.
        JSObject before = PluginManager.INSTANCE.run("push", "status", "{}").await(10);
        assertEquals("{\"supported\":false,\"accounts\":[]}", before.toString());

        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
        JSObject after = PluginManager.INSTANCE.run("push", "status", "{}").await(10);
        assertEquals("{\"supported\":true,\"accounts\":[]}", after.toString());
    }
}
