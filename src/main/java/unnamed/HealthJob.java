package unnamed;

import app.tauri.plugin.Invoke;

import com.garvefen.push.PushPlugin;

/**
 * The health command's body, run off the caller's thread.
 */
public final class HealthJob implements Runnable {
    private final int kind;
    private final PushPlugin plugin;
    private final Invoke invoke;

    public HealthJob(int kind, PushPlugin plugin, Invoke invoke) {
        this.kind = kind;
        this.plugin = plugin;
        this.invoke = invoke;
    }

    @Override
    public void run() {
        PushPlugin.e(plugin, invoke);
    }
}
