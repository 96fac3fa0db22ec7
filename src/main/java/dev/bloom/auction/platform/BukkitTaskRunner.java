package dev.bloom.auction.platform;

import dev.bloom.auction.service.TaskRunner;
import dev.bloom.auction.storage.Database;

import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Bridges Bukkit scheduling to the interface the services understand. {@link #runMain} goes to the
 * main thread (the global region on Folia), {@link #runFor} to the player's own region on Folia and
 * to the main thread elsewhere. {@link #runDb} goes to the storage thread.
 */
public final class BukkitTaskRunner implements TaskRunner {

    private final Plugin plugin;
    private final Platform platform;
    private final Database database;

    public BukkitTaskRunner(Plugin plugin, Platform platform, Database database) {
        this.plugin = plugin;
        this.platform = platform;
        this.database = database;
    }

    /** Whether the plugin still runs. When it does not, logs a warning and the task is skipped. */
    private boolean enabled() {
        if (!plugin.isEnabled()) {
            // The plugin is disabled during shutdown, so tasks queued then would otherwise be lost
            // without a trace. The warning leaves a record of each one.
            plugin.getLogger().warning("Task skipped because the plugin is disabled; "
                    + "startup recovery will review it.");
            return false;
        }
        return true;
    }

    @Override
    public void runMain(Runnable task) {
        if (!enabled()) {
            return;
        }
        try {
            // The plugin can be disabled between the check and this call. Scheduling then throws,
            // and the failure is logged and the task dropped, so the caller never sees the
            // exception.
            platform.runGlobal(task);
        } catch (RuntimeException exception) {
            plugin.getLogger().log(Level.WARNING, "Could not schedule task", exception);
        }
    }

    @Override
    public void runMainLater(Runnable task, long ticks) {
        // Skipped silently, without the warning above.
        if (plugin.isEnabled()) {
            // There is no try here, so a scheduling failure reaches the caller.
            platform.runGlobalLater(task, ticks);
        }
    }

    @Override
    public void runFor(UUID player, Runnable task) {
        if (!enabled()) {
            return;
        }
        // Only Folia routes per-player work to the player's own region; elsewhere the main
        // thread covers every player anyway, so the lookup is skipped there.
        Player p = platform.isFolia() ? Bukkit.getPlayer(player) : null;
        try {
            if (p == null) {
                platform.runGlobal(task);
            } else {
                // If the player is gone before the task runs, the same task still runs on the
                // global region.
                platform.runFor(p, task, task);
            }
        } catch (RuntimeException exception) {
            plugin.getLogger().log(Level.WARNING, "Could not schedule task", exception);
        }
    }

    @Override
    public void runForLater(UUID player, Runnable task, long ticks) {
        if (!plugin.isEnabled()) {
            return;
        }
        // Same routing as runFor, but a scheduling failure is not caught here.
        Player p = platform.isFolia() ? Bukkit.getPlayer(player) : null;
        if (p == null) {
            platform.runGlobalLater(task, ticks);
        } else {
            platform.runForLater(p, task, task, ticks);
        }
    }

    @Override
    public <T> CompletableFuture<T> runDb(Callable<T> task) {
        // The enabled check is skipped here. Storage work is handed straight to the database.
        return database.submit(task);
    }
}
