// Stand-in for the Tauri Android runtime's PluginManager, with the host's part that Rust does in the real app:
// loading a plugin by name with the WebView, and running its commands by name with JSON args.
package app.tauri.plugin;

import android.app.Activity;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.LinkedHashMap;
import java.util.Map;

public class PluginManager {
    /** The manager. */
    public static final PluginManager INSTANCE = new PluginManager();
    /** The registered activities. */
    public static final Map<AppCompatActivity, Boolean> activities = new LinkedHashMap<>();
    /** The current activity. */
    public static AppCompatActivity currentActivity;
    /** The loaded plugins, by name. */
    public static final Map<String, PluginHandle> plugins = new LinkedHashMap<>();

    /** Registers an activity and makes it the current one. */
    public void registerActivity(AppCompatActivity activity) {
        activities.put(activity, true);
        currentActivity = activity;
    }

    /** Makes the plugin class with the current activity and loads it with the WebView, under its name. */
    public Plugin load(WebView webView, String name, String className) throws Exception {
        Plugin plugin = (Plugin) Class.forName(className).getConstructor(Activity.class).newInstance(currentActivity);
        plugins.put(name, new PluginHandle(plugin));
        plugin.load(webView);
        return plugin;
    }

    /** Runs a loaded plugin's command with JSON args, as the page does; the Invoke carries its outcome. */
    public Invoke run(String name, String command, String args) throws Exception {
        PluginHandle handle = plugins.get(name);
        if (handle == null) throw new IllegalArgumentException("No plugin " + name);
        return handle.invoke(command, args);
    }
}
