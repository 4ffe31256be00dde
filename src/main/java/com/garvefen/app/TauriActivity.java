/*
 * Connects the Android activity lifecycle to the plugins held by the shared PluginManager
 * singleton. onCreate registers the activity with the manager. Each later callback runs the
 * framework's super method first and then loops over PluginManager.plugins. onDestroy also removes
 * the activity from PluginManager.activities and may reassign currentActivity. Every callback
 * except onCreate and onResume is final, so subclasses can extend only those two.
 */
package com.garvefen.app;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.tauri.plugin.PluginHandle;
import app.tauri.plugin.PluginManager;

import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

/**
 * Base activity that forwards each lifecycle event to every plugin in PluginManager.plugins, calling
 * super first in each callback.
 */
public abstract class TauriActivity extends WryActivity {

    /**
     * Declared final, so every subclass reports false here and cannot change it.
     */
    @Override
    public final boolean isFeatureEnabled() {
        return false;
    }

    public final PluginManager getPluginManager() { return PluginManager.INSTANCE; }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration comes after super.onCreate, so the manager receives an activity the
        // framework has already set up.
        PluginManager.INSTANCE.registerActivity(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume is not final; an override that skips super.onResume() also stops every plugin
        // from receiving the resume.
        for (PluginHandle plugin : PluginManager.plugins.values()) {
            plugin.instance.triggerOnResume$tauri_android_release(this);
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        for (PluginHandle plugin : PluginManager.plugins.values()) {
            plugin.instance.triggerOnPause$tauri_android_release(this);
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        for (PluginHandle plugin : PluginManager.plugins.values()) {
            plugin.instance.triggerOnStop$tauri_android_release(this);
        }
    }

    @Override
    public final void onRestart() {
        super.onRestart();
        for (PluginHandle plugin : PluginManager.plugins.values()) {
            plugin.instance.triggerOnRestart$tauri_android_release(this);
        }
    }

    @Override
    public final void onDestroy() {
        // After plugins hear of the destroy, this activity is dropped from PluginManager.activities.
        // If it was the current one in PluginManager.currentActivity, the next remaining key takes
        // its place, or null when none is left.
        super.onDestroy();
        for (PluginHandle plugin : PluginManager.plugins.values()) {
            plugin.instance.triggerOnDestroy$tauri_android_release(this);
        }
        PluginManager.activities.remove(this);
        // areEqual compares without failing on null, so a null currentActivity just leaves nothing
        // to reassign.
        if (Intrinsics.areEqual(PluginManager.currentActivity, this)) {
            Set<AppCompatActivity> keySet = PluginManager.activities.keySet();
            PluginManager.currentActivity = CollectionsKt.firstOrNull(keySet);
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        for (PluginHandle plugin : PluginManager.plugins.values()) {
            // Plugins receive the new Intent itself here, not this activity as in the other
            // callbacks.
            plugin.instance.onNewIntent(intent);
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        for (PluginHandle plugin : PluginManager.plugins.values()) {
            // Each plugin gets the new Configuration only after the super call has run.
            plugin.instance.onConfigurationChanged(newConfig);
        }
    }
}
