// Stand-in for the Tauri Android runtime's Invoke: one command call from the page, its JSON args and its outcome.
package app.tauri.plugin;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public class Invoke {
    /** The args, as the page sent them. */
    private final String argsJson;
    /** Turns the args into an {@code @InvokeArg} class; keys the class does not have are ignored. */
    private final ObjectMapper jsonMapper =
            new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    private final CompletableFuture<JSObject> outcome = new CompletableFuture<>();

    public Invoke(String args) {
        this.argsJson = args;
    }

    public <T> T parseArgs(Class<T> type) {
        try {
            return jsonMapper.readValue(argsJson, type);
        } catch (Exception e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /** Resolves with a value. */
    public void resolve(JSObject value) {
        outcome.complete(value);
    }

    /** Resolves with no value. */
    public void resolve() {
        outcome.complete(new JSObject());
    }

    /** Rejects with a message. */
    public void reject(String message) {
        outcome.completeExceptionally(new Rejected(message));
    }

    /** What the command resolved; what it rejected is thrown as {@link Rejected}. */
    public JSObject await(long seconds) throws Exception {
        try {
            return outcome.get(seconds, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            throw (Exception) e.getCause();
        }
    }

    public static final class Rejected extends Exception {
        public Rejected(String message) {
            super(message);
        }
    }
}
