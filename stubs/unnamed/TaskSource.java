// Stand-in for Google Play services' TaskCompletionSource: the producer side of a Task.
package unnamed;

import java.util.concurrent.CompletableFuture;

public class TaskSource {
    public final CompletableFuture<Object> task = new CompletableFuture<>();
}
