/*
 * Reports whether the app can receive pushes in the background, and opens the settings screens
 * that change that. The checks query the power manager, the notification manager and, from Android
 * P, the activity manager. markReceived and lastReceived share one time stamp kept in a private
 * preferences file. maker maps the device's manufacturer or brand to a display name when it
 * appears in a fixed table. open launches a chosen settings screen by trying candidate intents in
 * order until one starts.
 */
package com.garvefen.push;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

/**
 * Background-delivery state and the settings screens that control it: battery
 * optimisation, notification permission, background restriction, vendor
 * autostart managers, and when the last push was received.
 */
public final class Background {

    /**
     * Preferences file read and written by markReceived and lastReceived; renaming it loses the
     * stored time stamp.
     */
    private static final String PREFS = "bahari_push_state";

    public static final Background INSTANCE = new Background();

    private Background() {}

    private SharedPreferences prefs(final Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public boolean batteryUnrestricted(final Context context) {
        final PowerManager power = context.getSystemService(PowerManager.class);
        // When no PowerManager is available, the app is reported as unrestricted rather than
        // restricted.
        return power == null || power.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    public boolean notificationsAllowed(final Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    public boolean backgroundRestricted(final Context context) {
        // The restriction query only exists from Android P, so older devices always report false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            final ActivityManager activityManager = context.getSystemService(ActivityManager.class);
            if (activityManager != null && activityManager.isBackgroundRestricted()) return true;
        }
        return false;
    }

    public void markReceived(final Context context) {
        // Stores the wall-clock time of the latest push in milliseconds; apply writes to disk
        // asynchronously.
        prefs(context).edit().putLong("last_received", System.currentTimeMillis()).apply();
    }

    public long lastReceived(final Context context) {
        // Returns 0 when no push has been recorded in this preferences file.
        return prefs(context).getLong("last_received", 0L);
    }

    /** Makers known to kill background apps, keyed by lower-case manufacturer
     *  or brand. A miss means the maker is unknown, not an error. */
    private static final Map<String, String> AGGRESSIVE;

    static {
        // Several keys map to one display name, so redmi and poco both report Xiaomi and transsion
        // reports Tecno.
        final Pair[] pairs = {new Pair("tecno", "Tecno"),
                new Pair("infinix", "Infinix"), new Pair("itel", "itel"), new Pair("transsion", "Tecno"),
                new Pair("xiaomi", "Xiaomi"), new Pair("redmi", "Xiaomi"), new Pair("poco", "Xiaomi"),
                new Pair("oppo", "Oppo"), new Pair("realme", "Realme"), new Pair("oneplus", "OnePlus"),
                new Pair("vivo", "Vivo"), new Pair("iqoo", "Vivo"),
                new Pair("huawei", "Huawei"), new Pair("honor", "Honor")};
        // Sized for the 14 entries so the map never rehashes while being filled; LinkedHashMap
        // keeps insertion order.
        final Map<String, String> map = new LinkedHashMap<>(MapsKt.mapCapacity(14));
        for (final Pair pair : pairs) map.put((String) pair.getFirst(), (String) pair.getSecond());
        AGGRESSIVE = map;
    }

    public String maker() {
        // Manufacturer is checked first and brand second, each lower-cased with Locale.ROOT and
        // trimmed to match the keys; " Redmi " as brand yields Xiaomi, and a miss on both returns
        // null.
        final String hit = AGGRESSIVE.get(StringsKt.trim(Build.MANUFACTURER.toLowerCase(Locale.ROOT)).toString());
        return hit != null ? hit : AGGRESSIVE.get(StringsKt.trim(Build.BRAND.toLowerCase(Locale.ROOT)).toString());
    }

    /**
     * Vendor autostart screens tried in this order, and the first that starts wins, so order
     * decides which screen opens when a device has more than one.
     */
    private static final List<ComponentName> AUTOSTART = CollectionsKt.listOf(new ComponentName[]{
            new ComponentName("com.transsion.phonemaster", "com.cyin.himgr.autostart.AutoStartActivity"),
            new ComponentName("com.transsion.phonemaster", "com.cyin.himgr.applicationmanager.view.activities.AppManagerActivity"),
            new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
            new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
            new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity"),
            new ComponentName("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"),
            new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
            new ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"),
            new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
            new ComponentName("com.hihonor.systemmanager", "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity")});

    /** Kinds: `battery`, `notifications`, `autostart` (vendor screens), each
     *  falling back to the app's own details page. */
    public boolean open(final Context context, final String kind) {
        final String pkg = context.getPackageName();
        final List<Intent> tries = new ArrayList<>();
        // An unrecognised kind adds nothing here, so only the app details page is tried.
        switch (kind) {
            case "battery":
                tries.add(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
                break;
            case "notifications":
                tries.add(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, pkg));
                break;
            case "autostart":
                for (final ComponentName vendor : AUTOSTART) tries.add(new Intent().setComponent(vendor));
                break;
        }
        // The app details page is appended last for every kind as the final fallback.
        tries.add(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + pkg)));
        for (final Intent intent : tries) {
            try {
                // NEW_TASK is added because the context need not be an activity; an absent or
                // unexported component throws, and the loop moves on to the next intent.
                context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return true;
            } catch (final Exception exception) {
                // The next door.
            }
        }
        // Reached only when every candidate, including the details page, failed to start.
        return false;
    }
}
