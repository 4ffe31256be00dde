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
    public static final PluginManager a = new PluginManager();
    /** The registered activities. */
    public static final Map<AppCompatActivity, Boolean> b = new LinkedHashMap<>();
    /** The current activity. */
    public static AppCompatActivity c;
    /** The loaded plugins, by name. */
    public static final Map<String, PluginHandle> d = new LinkedHashMap<>();

    /** Registers an activity and makes it the current one. */
    public void d(AppCompatActivity activity) {
        b.put(activity, true);
        c = activity;
    }

    /** Makes the plugin class with the current activity and loads it with the WebView, under its name. */
    public Plugin load(WebView webView, String name, String className) throws Exception {
        Plugin plugin = (Plugin) Class.forName(className).getConstructor(Activity.class).newInstance(c);
        d.put(name, new PluginHandle(plugin));
        plugin.load(webView);
        return plugin;
    }

    /** Runs a loaded plugin's command with JSON args, as the page does; the Invoke carries its outcome. */
    public Invoke run(String name, String command, String args) throws Exception {
        PluginHandle handle = d.get(name);
        if (handle == null) throw new IllegalArgumentException("No plugin " + name);
        return handle.invoke(command, args);
    }
}
