package dev.bloom.auction.service;

import dev.bloom.auction.storage.MarketStore;

import java.time.Clock;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Remembers a player's Quick Buy setting.
 *
 * <p>Only the newest choice may react to a save's completion, so a fast off and then on cannot be
 * undone by whichever save happened to land last. A failed save turns the setting off and tells the
 * listener.
 */
public final class QuickBuyPreferences {

    /** Why the setting changed without the player choosing it. */
    public enum Reason {
        /** The stored setting was loaded and differs from what was shown. */
        LOADED,
        /** The newest save did not take, and the setting was turned off. */
        SAVE_FAILED
    }

    /** Told when the setting changed without the player choosing it. */
    public interface Listener {
        void changed(UUID player, boolean on, Reason reason);
    }

    /**
     * One player's setting and the write that may still be in flight.
     *
     * <p>{@code generation} guards against out-of-order completions: a completion that finishes must
     * not change the setting if a newer choice — or a {@link #forget} — intervened while it was in
     * flight.
     */
    private static final class State {
        /**
         * The field is volatile so that a value written by one thread is visible to readers on
         * other threads.
         */
        volatile boolean on;
        /**
         * Each call to set increases this field, and a completion acts only if the value it
         * captured is still current.
         */
        volatile long generation;
    }

    private final MarketStore store;
    private final TaskRunner runner;
    private final Clock clock;
    private final Logger logger;

    /**
     * Completions compare State by identity, so replacing or removing an entry cancels every
     * completion still pending for it.
     */
    private final Map<UUID, State> states = new ConcurrentHashMap<>();
    /**
     * This field is read and written only inside the synchronized nextVersion, apart from the
     * constructor.
     */
    private long lastVersion;

    private volatile Listener listener = (player, on, reason) -> {};

    /**
     * @param storedMaxVersion the highest version already stored, so a new choice always outranks
     *                         anything an earlier run stored
     */
    public QuickBuyPreferences(MarketStore store, TaskRunner runner, Clock clock, Logger logger,
            long storedMaxVersion) {
        this.store = store;
        this.runner = runner;
        this.clock = clock;
        this.logger = logger;
        this.lastVersion = storedMaxVersion;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Starts tracking the player and reads the stored setting. */
    public void load(UUID player) {
        State state = new State();
        // load always installs a fresh State. Any save still pending against the old State then
        // fails the identity check and changes nothing.
        states.put(player, state);
        // The captured generation is 0. Any later set increases it, so the value loaded from
        // storage cannot overwrite a newer choice.
        long generation = state.generation;
        runner.dbThen(player,
                () -> store.quickBuyPreference(player),
                (saved, error) -> {
                if (states.get(player) != state || state.generation != generation) {
                    return;
                }
                if (error != null) {
                    logger.log(Level.WARNING,
                            "Could not load Quick Buy setting for " + player + "; using OFF.", error);
                    // The setting stays off, and the listener is not told.
                    return;
                }
                // A player with no stored setting reads as off.
                boolean on = saved.orElse(false);
                if (on != state.on) {
                    state.on = on;
                    listener.changed(player, on, Reason.LOADED);
                }
            });
    }

    /**
     * A version that outranks everything written before; the counter keeps it monotonic when the
     * clock does not.
     */
    private synchronized long nextVersion() {
        // If lastVersion is 1000 and the clock reads 900, the result is 1001. If the clock reads
        // 5000, the result is 5000.
        lastVersion = Math.max(lastVersion + 1L, clock.millis());
        return lastVersion;
    }

    /** The setting as the screen sees it, which is not always the setting on disk. */
    public boolean isOn(UUID player) {
        State state = states.get(player);
        return state != null && state.on;
    }

    /**
     * Records the new value and writes it asynchronously.
     *
     * <p>If the save does not take and no newer choice was made, the setting is turned off and the
     * listener is told.
     */
    public void set(UUID player, boolean on) {
        // set also works without a prior load, because it creates the State if none exists.
        State state = states.computeIfAbsent(player, id -> new State());
        state.on = on;
        // The generation is increased before the write is queued, so every earlier completion
        // finds a mismatch.
        long generation = ++state.generation;
        long version = nextVersion();
        long now = clock.millis();
        runner.dbThen(
                player,
                () -> store.saveQuickBuyPreference(player, on, version, now),
                (saved, error) -> {
                    // A result of false with no error means the store kept a newer version, so
                    // this write did not land.
                    if (error == null && Boolean.TRUE.equals(saved)) {
                        return;
                    }
                    if (error != null) {
                    logger.log(Level.WARNING,
                            "Could not save Quick Buy setting for " + player + ".", error);
                    } else {
                        logger.warning("Quick Buy setting for " + player
                                + " was not saved because a newer one is already stored.");
                    }
                    // A write that did not land must not change anything over a newer choice.
                    if (states.get(player) == state && state.generation == generation) {
                        // The listener is told even when the failed choice was already off.
                        state.on = false;
                        listener.changed(player, false, Reason.SAVE_FAILED);
                    }
                });
    }

    /** Drops a player's setting. */
    public void forget(UUID player) {
        // Completions still pending for this player find no matching State and do nothing.
        states.remove(player);
    }

    /** Drops every setting. */
    public void clear() {
        states.clear();
    }
}
