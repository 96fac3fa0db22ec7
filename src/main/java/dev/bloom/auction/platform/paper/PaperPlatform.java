/*
 * The Paper platform turns Bloom's shaded Adventure components into the server's own components
 * and hands them to Paper's component methods for messages, item names, lore and inventory titles,
 * so no legacy section-sign strings are produced. Item names and chat come back as plain text.
 * Player lookup uses the server's cache, and a chat listener is supplied. New items are stored in
 * Paper's byte format, while YAML items stay readable through the base class. Scheduling is
 * inherited unchanged, and FoliaPlatform builds on this class.
 */
package dev.bloom.auction.platform.paper;

import dev.bloom.auction.item.ItemFormat;
import dev.bloom.auction.lib.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import dev.bloom.auction.platform.SpigotPlatform;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;

/**
 * The Paper platform. What it adds over the base is text: Adventure components go out
 * natively instead of as legacy section-sign strings, and stored items use Paper's byte format.
 */
public class PaperPlatform extends SpigotPlatform {

    /** Paper's native byte item format. */
    private final ItemFormat bytes = new PaperBytesFormat();

    /**
     * Platforms creates this through getConstructor(Plugin.class), so this public one-argument
     * constructor must stay.
     */
    public PaperPlatform(Plugin plugin) {
        super(plugin);
    }

    @Override
    public String name() {
        return "Paper";
    }

    /**
     * Converts Bloom's shaded component into the server's native one; the two meet in JSON.
     */
    static Component toNative(dev.bloom.auction.lib.kyori.adventure.text.Component component) {
        // The shaded and native Component are separate types, so this writes one to JSON and reads
        // it back with the server's own serializer.
        return net.kyori.adventure.text.serializer.gson.GsonComponentSerializer.gson()
                .deserialize(GsonComponentSerializer.gson().serialize(component));
    }

    /**
     * Keeps line order, one native line per input line; an empty list gives an empty list.
     */
    private static List<Component> toNative(
            List<dev.bloom.auction.lib.kyori.adventure.text.Component> lines) {
        List<Component> out = new ArrayList<>(lines.size());
        for (dev.bloom.auction.lib.kyori.adventure.text.Component line : lines) {
            out.add(toNative(line));
        }
        return out;
    }

    @Override
    public void send(CommandSender to, dev.bloom.auction.lib.kyori.adventure.text.Component message) {
        to.sendMessage(toNative(message));
    }

    @Override
    public void displayName(ItemMeta meta, dev.bloom.auction.lib.kyori.adventure.text.Component name) {
        meta.displayName(toNative(name));
    }

    @Override
    public void lore(ItemMeta meta, List<dev.bloom.auction.lib.kyori.adventure.text.Component> lore) {
        meta.lore(toNative(lore));
    }

    @Override
    public void wrapLore(ItemMeta meta,
            List<dev.bloom.auction.lib.kyori.adventure.text.Component> before,
            List<dev.bloom.auction.lib.kyori.adventure.text.Component> after) {
        // The item's own lore stays native and is not serialized again, so its formatting
        // survives. Example: 2 before, 3 own, 1 after gives 7 lines, with a blank between before
        // and own.
        List<Component> own = meta.hasLore() && meta.lore() != null ? meta.lore() : List.of();
        List<Component> lines = new ArrayList<>(toNative(before));
        if (!own.isEmpty() && !before.isEmpty()) {
            lines.add(Component.empty());
        }
        lines.addAll(own);
        lines.addAll(toNative(after));
        meta.lore(lines);
    }

    @Override
    public Inventory createInventory(InventoryHolder holder, int size,
            dev.bloom.auction.lib.kyori.adventure.text.Component title) {
        return Bukkit.createInventory(holder, size, toNative(title));
    }

    @Override
    public InventoryHolder holder(Inventory inventory) {
        // Passing false skips the holder snapshot the plain getHolder() would take.
        return inventory.getHolder(false);
    }

    @Override
    public String customName(ItemMeta meta) {
        Component name = meta.hasDisplayName() ? meta.displayName() : null;
        // The plain text drops colors and formatting; an item with no display name gives null.
        return name == null ? null : PlainTextComponentSerializer.plainText().serialize(name);
    }

    @Override
    public OfflinePlayer knownPlayer(String name) {
        // Only names the server has cached are found; other names give null.
        return Bukkit.getOfflinePlayerIfCached(name);
    }

    @Override
    public Listener extraChatListener(ChatHandler handler) {
        return new ModernChat(handler);
    }

    /**
     * Passes Paper's chat event to the handler as plain text, cancelling the event when the
     * handler returns {@code true}.
     */
    public static final class ModernChat implements Listener {
        private final ChatHandler handler;

        ModernChat(ChatHandler handler) {
            this.handler = handler;
        }

        /**
         * At LOWEST this runs before higher-priority listeners, and they see the cancellation. The
         * event may fire off the main thread, so the handler must not assume it.
         */
        @EventHandler(priority = EventPriority.LOWEST)
        public void onChat(AsyncChatEvent event) {
            if (handler.onChat(event.getPlayer(),
                    PlainTextComponentSerializer.plainText().serialize(event.message()))) {
                event.setCancelled(true);
            }
        }
    }

    @Override
    public ItemFormat preferredFormat() {
        return bytes;
    }

    @Override
    public ItemFormat format(int id) {
        // The byte id is handled here and any other id goes to the base, so YAML items saved under
        // Spigot still load.
        return id == ItemFormat.FORMAT_PAPER_BYTES ? bytes : super.format(id);
    }
}
