package unnamed;

import com.garvefen.push.PushPlugin;
import com.garvefen.push.Vault;

import kotlin.jvm.functions.Function0;

/**
 * Builds the plugin's Vault when the lazy holder first needs it.
 */
public final class VaultInit implements Function0<Vault> {
    private final int kind;
    private final PushPlugin plugin;

    public VaultInit(int kind, PushPlugin plugin) {
        this.kind = kind;
        this.plugin = plugin;
    }

    @Override
    public Vault invoke() {
        return PushPlugin.d(plugin);
    }
}
