/*
 * Robolectric tests of the activity base: lifecycle events reach loaded plugins, PluginManager
 * follows the newest live activity and falls back as activities are destroyed, and the
 * first-activity hooks run once per process.
 */
package com.garvefen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;

import app.tauri.plugin.Plugin;
import app.tauri.plugin.PluginManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TauriActivityTest {
    /**
     * Static and shared by every Probe; each callback appends its event name, so the test clears
     * the list before each phase and compares the exact order.
     */
    static final List<String> heard = new ArrayList<>();

    public static class Probe extends Plugin {
        public Probe(Activity activity) {
            super(activity);
        }

        @Override public void onResume() { heard.add("resume"); }
        @Override public void onPause() { heard.add("pause"); }
        @Override public void onStop() { heard.add("stop"); }
        @Override public void onRestart() { heard.add("restart"); }
        @Override public void onDestroy() { heard.add("destroy"); }
        @Override public void onNewIntent(Intent intent) { heard.add("intent"); }
        @Override public void onConfigurationChanged(Configuration c) { heard.add("configuration"); }
    }

    @Test
    public void forwardsLifecycleToPluginsAndHandsOnTheCurrentActivity() throws Exception {
        // PluginManager keeps static lists, so they are emptied first to keep activities and
        // plugins from earlier runs out of the checks.
        PluginManager.activities.clear();
        PluginManager.plugins.clear();
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        // The probe is loaded against the first activity's WebView, yet it is expected to hear the
        // second activity's events below.
        PluginManager.INSTANCE.load(first.get().getWebView(), "probe", Probe.class.getName());
        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
        assertSame(second.get(), PluginManager.currentActivity);

        heard.clear();
        // No "start" entry is expected because Probe does not override onStart.
        second.pause().stop().restart().start().resume();
        second.newIntent(new Intent());
        Configuration turned = new Configuration(second.get().getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        second.configurationChange(turned);
        assertEquals(Arrays.asList("pause", "stop", "restart", "resume", "intent", "configuration"), heard);

        heard.clear();
        second.pause().stop().destroy();
        assertEquals(Arrays.asList("pause", "stop", "destroy"), heard);
        // Destroying the newest activity hands currentActivity back to the first one, which is
        // still alive; destroying that one too leaves null.
        assertSame(first.get(), PluginManager.currentActivity);
        first.pause().stop().destroy();
        assertNull(PluginManager.currentActivity);
    }

    @Test
    public void firstActivityRunsTheRustHooksOnceInOrder() {
        Robolectric.buildActivity(MainActivity.class).setup();
        Robolectric.buildActivity(MainActivity.class).setup();
        // Two activities are created but only one pair of calls appears, in this order, because
        // the hooks run only for the first activity.
        assertEquals(Arrays.asList("onFirstActivityCreate", "onFirstActivityCreateWry"), Rust.calls);
    }
}
