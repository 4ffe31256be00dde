/*
 * Callback whose kind picks what it does: kind 0 passes the Result to the ResponseSink in payload,
 * and any other kind fires and clears the callbacks listed under the String key in payload.
 */
package unnamed;

import java.util.ArrayList;

/**
 * Callback that either hands a result to a response sink or fires the callbacks pending under a key.
 */
public final class ResultDispatcher implements Callback {
    public final int kind;

    public final Object payload;

    public ResultDispatcher(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final void accept(final Object value) {
        switch (kind) {
            case 0: {
                final Result r = (Result) value;
                // A null value becomes a Result built with -3, so the sink never gets null.
                Result safe = r != null ? r : new Result(-3);
                ((ResponseSink) payload).onResult(safe);
                break;
            }
            default: {
                final Result r = (Result) value;
                final ArrayList list;
                synchronized (CallbackRegistry.lock) {
                    list = (ArrayList) CallbackRegistry.pending.get((String) payload);
                    if (list == null) return;
                    CallbackRegistry.pending.remove((String) payload);
                }
                // The key is removed under the lock first, so only one call gets the list, and the
                // callbacks run after the lock is released.
                for (int i = 0; i < list.size(); ++i) {
                    ((Callback) list.get(i)).accept(r);
                }
                break;
            }
        }
    }
}
