package dev.bloom.auction.platform.paper;

import dev.bloom.auction.lib.kyori.adventure.text.Component;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Routes thread-affine work on Folia: global work goes to the global region scheduler, player work
 * to the player's own entity scheduler. Every queued body is wrapped by {@code guarded} so errors
 * are logged.
 */
public final class FoliaPlatform extends PaperPlatform {

    public FoliaPlatform(Plugin plugin) {
        super(plugin);
    }

    @Override
    public String name() {
        return "Folia";
    }

    @Override
    public boolean isFolia() {
        return true;
    }

    @Override
    public void send(CommandSender to, Component message) {
        // The base implementation reaches into the sender, and on Folia the player may
        // belong to another region than the one we are on.
        if (to instanceof Player player && !Bukkit.isOwnedByCurrentRegion(player)) {
            // The message is re-sent from the player's own region. If the player leaves first, it
            // is dropped, because no fallback is given.
            runFor(player, () -> super.send(player, message), null);
        } else {
            super.send(to, message);
        }
    }

    @Override
    public void playSound(Player player, String key, float volume, float pitch) {
        // If this thread owns the player, the sound plays at once. Otherwise it is queued to the
        // player's region.
        if (Bukkit.isOwnedByCurrentRegion(player)) {
            super.playSound(player, key, volume, pitch);
        } else {
            runFor(player, () -> super.playSound(player, key, volume, pitch), null);
        }
    }

    @Override
    public void runGlobal(Runnable task) {
        // Folia has no main thread; the global region takes its place.
        Bukkit.getGlobalRegionScheduler().execute(plugin, guarded(task));
    }

    @Override
    public void runGlobalLater(Runnable task, long ticks) {
        Runnable safe = guarded(task);
        // Folia requires a delay of at least one tick.
        Bukkit.getGlobalRegionScheduler().runDelayed(plugin, ignored -> safe.run(),
                Math.max(1L, ticks));
    }

    @Override
    public void runFor(Player player, Runnable task, Runnable ifGone) {
        Runnable safe = guarded(task);
        // The fallback is guarded as well, so its errors are logged too.
        Runnable gone = ifGone == null ? null : guarded(ifGone);

        // If the entity scheduler is already retired at this instant, the task is not scheduled;
        // run the caller's fallback on the global region instead of dropping it.
        ScheduledTask scheduled = player.getScheduler()
                .run(plugin, ignored -> safe.run(), gone == null ? null : () -> runGlobal(gone));
        // A retired scheduler with no fallback means the task is silently dropped.
        if (scheduled == null && gone != null) {
            runGlobal(gone);
        }
    }

    @Override
    public void runForLater(Player player, Runnable task, Runnable ifGone, long ticks) {
        Runnable safe = guarded(task);
        Runnable gone = ifGone == null ? null : guarded(ifGone);
        // The delay is clamped to at least one tick, as on the global scheduler.
        ScheduledTask scheduled = player.getScheduler().runDelayed(plugin,
                ignored -> safe.run(), gone == null ? null : () -> runGlobal(gone), Math.max(1L, ticks));
        if (scheduled == null && gone != null) {
            runGlobal(gone);
        }
    }

    @Override
    public Repeating repeatGlobal(Runnable task, long delayTicks, long periodTicks) {
        Runnable safe = guarded(task);
        // This runs at a fixed rate. A zero delay or period is raised to one tick.
        ScheduledTask scheduled = Bukkit.getGlobalRegionScheduler()
                .runAtFixedRate(plugin, ignored -> safe.run(),
                        Math.max(1L, delayTicks), Math.max(1L, periodTicks));
        return scheduled::cancel;
    }

    @Override
    public boolean ownsPlayer(Player player) {
        return Bukkit.isOwnedByCurrentRegion(player);
    }
}
