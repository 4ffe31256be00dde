// Stand-in for Google Play services' Tasks: waits for a task's result.
package com.google.android.gms.tasks;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class Tasks {
    private Tasks() {}

    /** The task's result; a failed task throws its failure, and a time-out throws TimeoutException. */
    public static Object await(CompletableFuture<Object> task, long seconds)
            throws ExecutionException, InterruptedException, TimeoutException {
        return task.get(seconds, TimeUnit.SECONDS);
    }
}
