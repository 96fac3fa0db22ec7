/*
 * Sends plugin administrators one chat reminder, plus an optional chime, after a configured delay
 * from join. Join either schedules the reminder directly or hands the player to the authentication
 * hook, whose onAuthenticated callback repeats the same checks before scheduling. Each schedule
 * adds the id to a pending set and bumps a per-player generation number, which the delayed task
 * captures. Delivery runs only if that number is still current, so quitting, cancelAllPending or
 * shutdown turn older tasks into no-ops. Delivery then hops again through runner.runFor and
 * re-checks config and permission before sending.
 */
package dev.bloom.auction.service;

import dev.bloom.auction.config.ConfigHolder;
import dev.bloom.auction.config.ConfigTypes;
import dev.bloom.auction.platform.Platform;
import dev.bloom.auction.text.Text;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;

/**
 * Online review reminders for plugin administrators.
 * <p>
 * <strong>Join / quit:</strong> Each scheduled delivery increments a per-player generation; only the live generation
 * may deliver. Logout removes pending work and bumps the generation so a later login reschedules cleanly.
 * <p>
 * <strong>Authentication:</strong> When {@link ReviewReminderAuth} is installed and defers a player, scheduling
 * waits until it reports the player as authenticated. Otherwise delivery follows the configured delay from join.
 */
public final class ReviewReminderService implements Listener {

    /** Standard Minecraft amethyst chime. */
    private static final String CHIME = "minecraft:block.amethyst_block.chime";

    private final Plugin plugin;
    private final Platform platform;
    private final TaskRunner runner;
    private final Supplier<Text> text;
    private final ConfigHolder configs;

    /**
     * Holds the latest generation per player id. Quitting bumps an entry rather than removing it,
     * so entries are removed only by shutdown.
     */
    private final Map<UUID, Integer> generation = new ConcurrentHashMap<>();
    /**
     * Holds ids whose delivery is scheduled but has not fired yet, so one login cannot schedule
     * twice.
     */
    private final Set<UUID> pending = ConcurrentHashMap.newKeySet();
    private final ReviewReminderAuth auth;

    /**
     * Written by shutdown and read by event handlers and scheduled tasks; volatile makes the write
     * visible to whichever thread runs them.
     */
    private volatile boolean stopped;

    public ReviewReminderService(Plugin plugin, Platform platform, TaskRunner runner, ConfigHolder configs, Supplier<Text> text) {
        this.plugin = plugin;
        this.platform = platform;
        this.runner = runner;
        this.configs = configs;
        this.text = text;
        // The hook may be null, and every use checks for that; onAuthenticated is the callback for
        // deferred players.
        this.auth = ReviewReminderAuth.tryInstall(plugin, this::onAuthenticated);
    }

    public void shutdown() {
        stopped = true;
        pending.clear();
        // Emptying the map also stops queued tasks, because matchesGeneration fails when the entry
        // is missing.
        generation.clear();
    }

    public void cancelAllPending() {
        pending.clear();
        // Entries are bumped instead of removed, so any queued task fails its generation check.
        // For example, a task captured at 3 sees 4 and skips.
        generation.replaceAll((id, gen) -> gen + 1);
        debug(null, "Cancelled all pending review reminders (reload or disable).");
    }

    /**
     * MONITOR priority runs this after the other listeners have handled the join.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        debug(player, "Join detected.");
        if (stopped || !plugin.isEnabled()) {
            skip(player, "plugin stopped");
            return;
        }

        ConfigTypes.ReviewReminderSettings settings = configs.get().reviewReminder();
        debugEnabled(player, settings);
        if (!settings.enabled()) {
            skip(player, "disabled in config");
            return;
        }
        if (!Permissions.isPluginAdministrator(player)) {
            skip(player, "not an operator or plugin administrator");
            return;
        }
        // Deferred players are scheduled later by onAuthenticated, not here.
        if (auth != null && auth.shouldDefer(player)) {
            auth.awaitLogin(player);
            debug(player, "Waiting for authentication before scheduling.");
            return;
        }
        scheduleAfterJoin(player);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        if (auth != null) {
            auth.forget(id);
        }
        // Bumping the generation here stops a task still queued from this session, even if the
        // player rejoins before it fires.
        cancelPending(id);
    }

    /**
     * Repeats the join checks because stop state, config or permissions may have changed while the
     * player was authenticating.
     */
    private void onAuthenticated(Player player) {
        debug(player, "Authentication finished.");
        if (stopped || !plugin.isEnabled()) {
            skip(player, "plugin stopped after authentication");
            return;
        }
        ConfigTypes.ReviewReminderSettings settings = configs.get().reviewReminder();
        if (!settings.enabled()) {
            skip(player, "disabled in config after authentication");
            return;
        }
        if (!Permissions.isPluginAdministrator(player)) {
            skip(player, "not eligible after authentication");
            return;
        }
        scheduleAfterJoin(player);
    }

    private void scheduleAfterJoin(Player player) {
        UUID id = player.getUniqueId();
        // add returns false when the id is already pending, for example when the auth callback
        // fires for a player who was already scheduled.
        if (!pending.add(id)) {
            skip(player, "already scheduled this login");
            return;
        }
        ConfigTypes.ReviewReminderSettings settings = configs.get().reviewReminder();
        // The number returned here is what the delayed task later compares against.
        int gen = bumpGeneration(id);
        // Converts milliseconds to ticks at 50 ms each, rounding down, with a floor of one tick:
        // 30000 ms gives 600 ticks, and 20 ms gives 0, raised to 1.
        long ticks = Math.max(1L, settings.delayMillis() / 50L);
        debug(player, "Delivery scheduled in " + settings.delayMillis() + " ms (" + ticks + " ticks), generation " + gen + ".");
        runner.runForLater(id, () -> {
            // Clears the pending mark whatever deliver decides, so a later schedule can be made.
            pending.remove(id);
            deliver(id, gen);
        }, ticks);
    }

    private void deliver(UUID id, int generationAtSchedule) {
        Player player = Bukkit.getPlayer(id);
        if (stopped || !plugin.isEnabled()) {
            skip(player, "plugin stopped before delivery");
            return;
        }
        if (!matchesGeneration(id, generationAtSchedule)) {
            skip(player, "stale generation (cancelled or superseded)");
            return;
        }
        // Comes after the generation check, so a stale task logs as stale and not as offline.
        if (player == null || !player.isOnline()) {
            skip(id, "player offline before delivery");
            return;
        }
        // A second dispatch for the player, which is why deliverOnPlayerThread checks the
        // generation again.
        runner.runFor(id, () -> deliverOnPlayerThread(player, generationAtSchedule));
    }

    private void deliverOnPlayerThread(Player player, int generationAtSchedule) {
        UUID id = player.getUniqueId();
        // A quit or cancel can happen between the two dispatches.
        if (!matchesGeneration(id, generationAtSchedule)) {
            skip(player, "stale generation on player thread");
            return;
        }
        if (!player.isOnline() || !platform.ownsPlayer(player)) {
            skip(player, "not on owner thread or offline");
            return;
        }

        ConfigTypes.ReviewReminderSettings settings = configs.get().reviewReminder();
        if (!settings.enabled()) {
            skip(player, "disabled before delivery");
            return;
        }
        if (!Permissions.isPluginAdministrator(player)) {
            skip(player, "not eligible before delivery");
            return;
        }

        // Chat goes first, so a failing sound cannot stop the message.
        text.get().send(player, "notices.review-reminder");
        debug(player, "Chat message sent.");

        if (settings.soundEnabled() && settings.soundVolume() > 0.0f) {
            try {
                platform.playSound(player, CHIME, settings.soundVolume(), settings.soundPitch());
                debug(player, "Sound played.");
            } catch (RuntimeException e) {
                plugin.getLogger().log(Level.FINE, "[review-reminder] Sound failed for " + player.getName(), e);
                debug(player, "Sound failed (chat was still sent).");
            }
        }
        debug(player, "Delivery completed.");
    }

    private void cancelPending(UUID id) {
        pending.remove(id);
        bumpGeneration(id);
    }

    private int bumpGeneration(UUID id) {
        // compute updates the map atomically: a missing entry becomes 1, and an existing one is
        // incremented.
        return generation.compute(id, (k, v) -> v == null ? 1 : v + 1);
    }

    private boolean matchesGeneration(UUID id, int expected) {
        // Comparing with equals gives false for a missing entry instead of throwing on unboxing
        // null.
        return Integer.valueOf(expected).equals(generation.get(id));
    }

    private void debugEnabled(Player player, ConfigTypes.ReviewReminderSettings settings) {
        if (!settings.debug()) {
            return;
        }
        String who = player == null ? "server" : player.getName();
        plugin.getLogger().info("[review-reminder] " + who + ": enabled=" + settings.enabled()
            + ", delay=" + settings.delayMillis() + "ms, sound=" + settings.soundEnabled());
    }

    private void debug(Player player, String message) {
        // The flag is read on every call, so changing debug in the config takes effect for the
        // next line.
        if (!configs.get().reviewReminder().debug()) {
            return;
        }
        String who = player == null ? "server" : player.getName();
        plugin.getLogger().info("[review-reminder] " + who + ": " + message);
    }

    private void skip(Player player, String reason) {
        debug(player, "Skipped: " + reason + ".");
    }

    private void skip(UUID id, String reason) {
        // An offline player's lookup returns null, so such lines are labelled "server".
        skip(Bukkit.getPlayer(id), reason);
    }
}
