// Stand-in for Google Play services' TaskCompletionSource: the producer side of a Task.
package com.google.android.gms.tasks;

import java.util.concurrent.CompletableFuture;

public class TaskCompletionSource {
    public final CompletableFuture<Object> task = new CompletableFuture<>();
}
