package unnamed;

import android.os.Parcel;

import java.util.ArrayDeque;

/**
 * Lock-guarded FIFO of pending tasks that are drained in arrival order; also sends a one-way binder request.
 */
public final class TransactionQueue {

    /** FIFO buffer of pending tasks (null until the first is enqueued), or the wrapper passed on construction. */
    public Object queue;

    /** Mutex guarding {@code queue} and {@code draining}. */
    public final Object lock;

    /** True while a drain is in progress. */
    public boolean draining;

    /**
     * The registry array serves as the lock. If open and given a registry, draining starts true,
     * so drain() returns at once.
     */
    public TransactionQueue(Wrapper queue, Attribute[] registry, boolean open) {
        this.lock = registry;
        this.draining = open && registry != null;
        this.queue = queue;
    }

    public TransactionQueue() {
        this.lock = new Object();
    }

    /**
     * Sends a one-way request carrying the wrapped payload, then completes {@code cb}.
     */
    public void send(BinderRequest msg, Completer cb) {
        try {
            // The body sits two Wrapper levels inside queue.
            final RequestBody body = (RequestBody) ((Wrapper) ((Wrapper) queue).inner).inner;
            final BinderEndpoint proxy = (BinderProxy) ((BinderRequestImpl) msg).getService();
            final Parcel data = Parcel.obtain();
            data.writeInterfaceToken(proxy.descriptor);
            int w = ProtocolConstants.marker;
            // A 0/1 presence flag precedes the optional body.
            if (body == null) data.writeInt(0); else {
                data.writeInt(1);
                body.writeToParcel(data, 0);
            }
            try {
                // Flag 1 is IBinder.FLAG_ONEWAY, so there is no reply parcel and transact does not
                // wait.
                proxy.binder.transact(1, data, null, 1);
            } finally {
                // Recycled even if transact throws.
                data.recycle();
            }
            cb.complete(null);
        } catch (Throwable t) {
            // Rethrows any Throwable unwrapped, including checked ones.
            throw sneakyThrow(t);
        }
    }

    /**
     * Enqueues a task for the next drain.
     */
    public void enqueue(PendingTask task) {
        synchronized (lock) {
            ArrayDeque<PendingTask> lst = (ArrayDeque<PendingTask>) this.queue;
            if (lst == null) {
                lst = new ArrayDeque<>();
                this.queue = lst;
            }
            lst.add(task);
        }
    }

    /**
     * Runs queued tasks in order until the queue is empty; does nothing if nothing was queued or a drain is running.
     */
    public void drain(Dispatcher releaser) {
        synchronized (lock) {
            ArrayDeque<PendingTask> lst = (ArrayDeque<PendingTask>) queue;
            if (lst == null || draining) return;
            // Claiming the flag under the lock lets only one thread run tasks; the others return.
            draining = true;
        }
        while (true) {
            final PendingTask task;
            synchronized (lock) {
                task = ((ArrayDeque<PendingTask>) queue).poll();
                if (task == null) {
                    draining = false;
                    break;
                }
            }
            // Runs outside the lock, so a task may enqueue more work, which this loop picks up.
            task.execute(releaser);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
