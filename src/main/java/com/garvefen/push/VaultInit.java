package com.garvefen.push;

import kotlin.jvm.functions.Function0;

/**
 * Builds the plugin's Vault when the lazy holder first needs it.
 */
public final class VaultInit implements Function0<Vault> {
    private final PushPlugin plugin;

    public VaultInit(PushPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public Vault invoke() {
        return PushPlugin.newVault(plugin);
    }
}
