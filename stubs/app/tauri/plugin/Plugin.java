// Stand-in for the Tauri Android runtime's Plugin base class: the hooks the host calls.
package app.tauri.plugin;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.webkit.WebView;

public abstract class Plugin {
    /**
     * The activity argument is dropped here, unlike Tauri's Plugin, which keeps it.
     */
    public Plugin(Activity activity) {}

    public void load(WebView webView) {}

    public void onNewIntent(Intent intent) {}

    public void onConfigurationChanged(Configuration newConfig) {}

    public void onResume() {}

    public void onPause() {}

    public void onStop() {}

    public void onRestart() {}

    public void onDestroy() {}

    public final void triggerOnResume$tauri_android_release(Activity activity) {
        onResume();
    }

    public final void triggerOnPause$tauri_android_release(Activity activity) {
        onPause();
    }

    public final void triggerOnStop$tauri_android_release(Activity activity) {
        onStop();
    }

    public final void triggerOnRestart$tauri_android_release(Activity activity) {
        onRestart();
    }

    public final void triggerOnDestroy$tauri_android_release(Activity activity) {
        onDestroy();
    }
}
