package com.garvefen.push;

/**
 * Runs background work for the plugin's commands.
 */
public final class Workers {
    private Workers() {}

    /** Starts the job on a new thread with that name. */
    public static void run(String name, Runnable job) {
        new Thread(job, name).start();
    }
}
