package com.garvefen.app;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base activity that holds the app's WebView. The first activity created in the process runs the
 * process-wide create hook.
 */
public abstract class WryActivity extends AppCompatActivity {
    private static boolean processCreated;
    private WebView webView;

    public abstract boolean isFeatureEnabled();

    public final WebView getWebView() {
        return webView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (!processCreated) {
            processCreated = true;
            // The observer hears this activity's create, which super.onCreate dispatches.
            getLifecycle().addObserver(WryLifecycleObserver.INSTANCE);
        }
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        setContentView(webView);
    }
}
