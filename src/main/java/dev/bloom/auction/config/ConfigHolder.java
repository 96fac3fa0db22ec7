package dev.bloom.auction.config;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Holds the current configuration snapshot and swaps it atomically on reload.
 * Failed reloads never replace the active configuration.
 */
public final class ConfigHolder {

    private final ConfigLoader loader;
    /**
     * Null until the first successful reload, and get throws until then.
     */
    private final AtomicReference<BloomConfig> current = new AtomicReference<>();

    public ConfigHolder(ConfigLoader loader) {
        this.loader = loader;
    }

    public BloomConfig get() {
        BloomConfig config = current.get();
        if (config == null) {
            throw new IllegalStateException("configuration not loaded");
        }
        return config;
    }

    /** Loads and swaps on success; otherwise leaves the active snapshot intact. */
    public ConfigLoader.Result reload() {
        // The previous snapshot, null on first load, is handed to the loader.
        ConfigLoader.Result result = loader.load(current.get());
        if (result.ok()) {
            current.set(result.config());
        }
        return result;
    }
}
