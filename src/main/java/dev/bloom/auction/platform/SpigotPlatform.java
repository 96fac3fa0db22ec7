package dev.bloom.auction.platform;

import dev.bloom.auction.item.BukkitYamlFormat;
import dev.bloom.auction.item.ItemFormat;
import dev.bloom.auction.lib.kyori.adventure.text.Component;
import dev.bloom.auction.lib.kyori.adventure.text.TranslatableComponent;
import dev.bloom.auction.lib.kyori.adventure.text.flattener.ComponentFlattener;
import dev.bloom.auction.lib.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import dev.bloom.auction.lib.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import net.md_5.bungee.chat.ComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.SoundCategory;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * The Bukkit/Spigot platform: the main thread for all work, YAML as the item format. See
 * {@link dev.bloom.auction.platform.paper.PaperPlatform} for native components.
 *
 * <p>Bloom builds Adventure components; Spigot's API has no Adventure, so item names, lore and
 * titles become legacy section-sign strings at the edge, and chat messages go out as BungeeCord
 * components.
 */
public class SpigotPlatform implements Platform {

    /** Legacy text cannot carry a translation, so a translatable component renders as its
     * fallback, or its key when it has none. */
    private static final ComponentFlattener FLATTENER = ComponentFlattener.basic()
            .toBuilder()
            .mapper(TranslatableComponent.class,
                    component -> component.fallback() != null
                            ? component.fallback()
                            : component.key())
            .build();

    /**
     * Hex colours use the repeated form Spigot's legacy text reads. For example, #FF8800 becomes
     * §x§F§F§8§8§0§0.
     */
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.builder()
            .character('§')
            .hexColors()
            .useUnusualXRepeatedCharacterHexFormat()
            .flattener(FLATTENER)
            .build();

    /** A leading reset so the text starts from no formatting. */
    private static final String RESET = "§r";

    /** Owner of scheduled tasks and source of the logger. */
    protected final Plugin plugin;

    public SpigotPlatform(Plugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public String name() {
        return "Spigot";
    }

    @Override
    public boolean isFolia() {
        return false;
    }

    /** Bloom's one outbound bridge for titles and lore. */
    static String legacy(Component component) {
        // Every title and lore line gets the reset prefix. The client otherwise shows custom names
        // and lore in its default italic style.
        return RESET + LEGACY.serialize(component);
    }

    @Override
    public void send(CommandSender to, Component message) {
        // Converted through JSON into BungeeCord components.
        to.spigot().sendMessage(
                ComponentSerializer.parse(
                        GsonComponentSerializer.gson().serialize(message)));
    }

    @Override
    public void displayName(ItemMeta meta, Component name) {
        meta.setDisplayName(legacy(name));
    }

    @Override
    public void lore(ItemMeta meta, List<Component> lore) {
        List<String> lines = new ArrayList<>(lore.size());
        for (Component line : lore) {
            lines.add(legacy(line));
        }
        meta.setLore(lines);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void wrapLore(ItemMeta meta, List<Component> before, List<Component> after) {
        // An item without lore counts as empty lore, so before and after are still installed.
        List<String> own = meta.hasLore() && meta.getLore() != null
                ? meta.getLore() : List.of();
        // The extra slot is for the blank separator line.
        List<String> lines = new ArrayList<>(before.size() + own.size() + after.size() + 1);
        for (Component line : before) {
            lines.add(legacy(line));
        }
        // The item's own lore keeps its place, set off from the lines above by a blank line.
        if (!own.isEmpty() && !before.isEmpty()) {
            // An empty string shows as a blank lore line. No separator goes between the own lore
            // and after.
            lines.add("");
        }
        // The item's own lines are copied exactly as stored, without the reset prefix.
        lines.addAll(own);
        for (Component line : after) {
            lines.add(legacy(line));
        }
        meta.setLore(lines);
    }

    @Override
    public Inventory createInventory(InventoryHolder holder, int size, Component title) {
        return Bukkit.createInventory(holder, size, legacy(title));
    }

    /** Bukkit's plain lookup: Paper offers {@code getHolder(false)} to avoid forcing a snapshot,
     * which Spigot lacks. */
    @Override
    public InventoryHolder holder(Inventory inventory) {
        return inventory.getHolder();
    }

    @Override
    public String customName(ItemMeta meta) {
        return meta.hasDisplayName() ? meta.getDisplayName() : null;
    }

    @Override
    public OfflinePlayer knownPlayer(String name) {
        // This is a linear scan over every known player, and the first case-insensitive match
        // wins. A player with a null name never matches.
        for (OfflinePlayer offline : Bukkit.getOfflinePlayers()) {
            if (name.equalsIgnoreCase(offline.getName())) {
                return offline;
            }
        }
        return null;
    }

    @Override
    public void playSound(Player player, String key, float volume, float pitch) {
        // Played in the MASTER category, at the player's own location.
        player.playSound(player.getLocation(), key, SoundCategory.MASTER, volume, pitch);
    }

    @Override
    public Listener extraChatListener(ChatHandler handler) {
        return null; // no extra chat listener on this platform
    }

    /**
     * The YAML format is on-disk id 2; see format(int).
     */
    private final ItemFormat yaml = new BukkitYamlFormat();

    @Override
    public ItemFormat preferredFormat() {
        return yaml;
    }

    @Override
    public ItemFormat format(int id) {
        // Any other id returns null, meaning this platform cannot read it. PaperPlatform adds id 1
        // and passes the rest here.
        return id == ItemFormat.FORMAT_BUKKIT_YAML ? yaml : null;
    }

    /** Wraps a task so anything it throws is logged. */
    protected Runnable guarded(Runnable task) {
        return Platform.guarded(task, throwable ->
                plugin.getLogger().log(Level.SEVERE, "Unexpected error in Bloom task", throwable));
    }

    @Override
    public void runGlobal(Runnable task) {
        Bukkit.getScheduler().runTask(plugin, guarded(task));
    }

    @Override
    // The delay is at least one tick.
    public void runGlobalLater(Runnable task, long ticks) {
        Bukkit.getScheduler().runTaskLater(plugin, guarded(task), Math.max(1L, ticks));
    }

    @Override
    public void runFor(Player player, Runnable task, Runnable ifGone) {
        // Whether the player is online is checked when the task runs on the main thread, not when
        // it is queued.
        runGlobal(() -> {
            if (player.isOnline()) {
                task.run();
            } else if (ifGone != null) {
                ifGone.run();
            }
        });
    }

    @Override
    public void runForLater(Player player, Runnable task, Runnable ifGone, long ticks) {
        runGlobalLater(() -> {
            if (player.isOnline()) {
                task.run();
            } else if (ifGone != null) {
                ifGone.run();
            }
        }, ticks);
    }

    @Override
    public Repeating repeatGlobal(Runnable task, long delayTicks, long periodTicks) {
        // Both delay and period are clamped. A zero or negative period would become one tick.
        BukkitTask scheduled = Bukkit.getScheduler().runTaskTimer(plugin, guarded(task),
                Math.max(1L, delayTicks), Math.max(1L, periodTicks));
        // Cancelling the handle cancels the Bukkit task it holds.
        return scheduled::cancel;
    }

    @Override
    public boolean ownsPlayer(Player player) {
        // Bukkit has no regions: the main thread may touch every player.
        return Bukkit.isPrimaryThread();
    }
}
