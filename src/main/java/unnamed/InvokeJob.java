package unnamed;

import app.tauri.plugin.Invoke;

import com.garvefen.push.EmailArgs;
import com.garvefen.push.EnableArgs;
import com.garvefen.push.PushPlugin;

/**
 * A command body run off the caller's thread. Kind 3 is enable, 0 test, 2 verification; the
 * three-argument form is disable.
 */
public final class InvokeJob implements Runnable {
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
        switch (kind) {
            case 3:
                PushPlugin.h(plugin, invoke, (EnableArgs) args);
                break;
            case 0:
                PushPlugin.b(plugin, invoke, (EmailArgs) args);
                break;
            case 2:
                PushPlugin.c(plugin, invoke, (EmailArgs) args);
                break;
            default:
                PushPlugin.f(plugin, invoke, (EmailArgs) args);
                break;
        }
    }
}
