package com.garvefen.push;

import app.tauri.plugin.Invoke;

/**
 * The health command's body, run off the caller's thread.
 */
public final class HealthJob implements Runnable {
    private final PushPlugin plugin;
    private final Invoke invoke;

    public HealthJob(PushPlugin plugin, Invoke invoke) {
        this.plugin = plugin;
        this.invoke = invoke;
    }

    @Override
    public void run() {
        PushPlugin.runHealth(plugin, invoke);
    }
}
