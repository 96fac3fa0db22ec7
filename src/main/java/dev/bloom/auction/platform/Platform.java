package dev.bloom.auction.platform;

import dev.bloom.auction.item.ItemFormat;
import dev.bloom.auction.lib.kyori.adventure.text.Component;

import java.util.List;
import java.util.function.Consumer;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Every seam Bloom needs touched by the server software: the thread model, the inventory and text
 * surfaces, and item persistence. Implementations exist for Spigot, Paper and Folia, and
 * {@link Platforms} picks one at enable time.
 *
 * <p>Thread model: {@linkplain #runGlobal(Runnable) main-thread work} stays valid on every
 * platform - on Folia it routes to the global region. {@linkplain #runFor(Player, Runnable, Runnable)
 * player-scoped work} runs on the player's own region thread where the platform has regions.
 */
public interface Platform {

    /** Human name for diagnostics - "Spigot", "Paper", "Folia". */
    String name();

    /** Whether this is the Folia platform. */
    boolean isFolia();

    /** Sends a formatted message to a command sender. */
    void send(CommandSender to, Component message);

    /** Sets an item's display name from a component. */
    void displayName(ItemMeta meta, Component name);

    /** Sets an item's entire lore from components. */
    void lore(ItemMeta meta, List<Component> lore);

    /** Installs {@code before} and {@code after} around the lore already on {@code meta}, leaving
     * the item's own lore in the middle untouched. */
    void wrapLore(ItemMeta meta, List<Component> before, List<Component> after);

    /** Creates the player-facing screen. */
    Inventory createInventory(InventoryHolder holder, int size, Component title);

    /** Returns the holder of an inventory. */
    InventoryHolder holder(Inventory inventory);

    /** The item's custom display name as text, or {@code null} when it has none. */
    String customName(ItemMeta meta);

    /** Resolves a player name to a known offline player, or {@code null} when none matches. */
    OfflinePlayer knownPlayer(String name);

    /** Plays a sound given by its namespaced key. */
    void playSound(Player player, String key, float volume, float pitch);

    /** An optional extra listener for chat routing, or {@code null} where none is needed. */
    Listener extraChatListener(ChatHandler handler);

    /** The format this platform writes for new stored items. */
    ItemFormat preferredFormat();

    /** The format with the given on-disk identifier, or {@code null} when this platform cannot
     * read it. */
    ItemFormat format(int formatId);

    /** Runs a task on the main thread. */
    void runGlobal(Runnable task);

    /** Runs a task on the main thread after a delay. */
    void runGlobalLater(Runnable task, long ticks);

    /** Runs a task on the player's own region thread, or {@code ifGone} instead if the player
     * leaves. */
    void runFor(Player player, Runnable task, Runnable ifGone);

    /** Like {@link #runFor}, after a delay. */
    void runForLater(Player player, Runnable task, Runnable ifGone, long ticks);

    /** Runs a player task now when the calling thread already owns the player, queuing it
     * otherwise - for effects that must look immediate inside a handler. */
    default void runForNow(Player player, Runnable task) {
        // When the caller owns the player, the task runs synchronously, before this method
        // returns. Otherwise it is queued with no fallback, so it is dropped if the player leaves
        // first.
        if (ownsPlayer(player)) {
            task.run();
        } else {
            runFor(player, task, null);
        }
    }

    /** Whether the calling thread may touch {@code player} directly. */
    boolean ownsPlayer(Player player);

    /** Cancellation handle for a repeating global task. */
    interface Repeating {
        /** Stops the task. */
        void cancel();
    }

    /** Runs a repeating task on the main thread until cancelled. */
    Repeating repeatGlobal(Runnable task, long delayTicks, long periodTicks);

    /**
     * Wraps a task so that anything it throws goes to {@code errorSink} instead of the scheduler.
     *
     * @param task        the work to guard
     * @param errorSink   receives whatever the work throws, for the platform to log
     */
    static Runnable guarded(Runnable task, Consumer<Throwable> errorSink) {
        // The returned wrapper never lets the task's exception reach the scheduler. Only a throw
        // from errorSink itself can escape.
        return () -> {
            try {
                task.run();
            } catch (Throwable throwable) {
                errorSink.accept(throwable);
            }
        };
    }

    /** Receives a player's chat message; returns {@code true} to cancel it. */
    @FunctionalInterface
    interface ChatHandler {
        /**
         * Paper feeds this from its chat event, which may fire off the main thread. A handler must
         * not touch world or player state directly; it should hop through the scheduler instead.
         */
        boolean onChat(Player player, String message);
    }
}
