/*
 * Runs one plugin command body on whichever thread executes it, choosing runEnable, runTest,
 * runVerification or runDisable from the kind code and casting the stored arguments to the type
 * that body takes.
 */
package com.garvefen.push;

import app.tauri.plugin.Invoke;

/**
 * A command body run off the caller's thread, chosen by its kind; the three-argument form is
 * disable.
 */
public final class InvokeJob implements Runnable {
    public static final int TEST = 0;
    public static final int VERIFICATION = 2;
    public static final int ENABLE = 3;
    /**
     * Private, so callers reach DISABLE only through the three-argument constructor; the switch's
     * default branch also sends any unlisted kind to runDisable.
     */
    private static final int DISABLE = -1;
    private final PushPlugin plugin;
    private final Invoke invoke;
    private final Object args;
    private final int kind;

    public InvokeJob(PushPlugin plugin, Invoke invoke, Object args, int kind) {
        this.plugin = plugin;
        this.invoke = invoke;
        this.args = args;
        this.kind = kind;
    }

    public InvokeJob(PushPlugin plugin, Invoke invoke, EmailArgs args) {
        this(plugin, invoke, args, DISABLE);
    }

    @Override
    public void run() {
        // The casts assume ENABLE carries EnableArgs and every other kind carries EmailArgs.
        switch (kind) {
            case ENABLE:
                PushPlugin.runEnable(plugin, invoke, (EnableArgs) args);
                break;
            case TEST:
                PushPlugin.runTest(plugin, invoke, (EmailArgs) args);
                break;
            case VERIFICATION:
                PushPlugin.runVerification(plugin, invoke, (EmailArgs) args);
                break;
            default:
                PushPlugin.runDisable(plugin, invoke, (EmailArgs) args);
                break;
        }
    }
}
