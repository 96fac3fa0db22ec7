package dev.bloom.auction.gui;

import dev.bloom.auction.Context;
import dev.bloom.auction.config.ConfigTypes;
import dev.bloom.auction.domain.ItemPayload;
import dev.bloom.auction.lib.kyori.adventure.text.Component;
import dev.bloom.auction.text.Text;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Builders for menu icons: config-driven buttons, decoded items with plugin
 * lore around their own, and the unreadable-item placeholder.
 */
public final class Icons {
    private final Context ctx;

    public Icons(Context ctx) {
        this.ctx = ctx;
    }

    /** A config-defined button. */
    public ItemStack button(ConfigTypes.ButtonSpec spec, Text.Vars vars) {
        return button(spec, vars, null);
    }

    /**
     * A config-defined button whose {@code {sort_options}} lore line is
     * replaced by the given pre-rendered lines (the sort button's options).
     * Passing {@code null} renders the line as an ordinary text line.
     */
    public ItemStack button(ConfigTypes.ButtonSpec spec, Text.Vars vars,
                            List<Component> sortLines) {
        // matchMaterial returns null for a name it does not recognise, so the null check must come
        // before isItem().
        Material material = Material.matchMaterial(spec.material());
        // Unknown materials and materials that are not items fall back to stone.
        ItemStack item = new ItemStack(material != null && material.isItem()
                ? material : Material.STONE);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            ctx.platform.displayName(meta, ctx.text().line(spec.name(), vars));
            List<Component> lore = new java.util.ArrayList<>();
            for (String line : spec.lore()) {
                // The placeholder must stand alone on its line, though surrounding spaces are
                // allowed. With no sortLines it is rendered as ordinary text.
                if (sortLines != null && line.trim().equals("{sort_options}")) {
                    lore.addAll(sortLines);
                } else {
                    lore.add(ctx.text().line(line, vars));
                }
            }
            ctx.platform.lore(meta, lore);
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ENCHANTS);
            item.setItemMeta(meta);
        }
        return ctx.display.mark(item);
    }

    /**
     * A decoded stored item with the given lore lines after its own lore;
     * {@code null} when the payload cannot be decoded.
     */
    public ItemStack item(ItemPayload payload, List<String> extraLore, Text.Vars vars) {
        ItemStack item = ctx.codec.tryDecode(payload);
        if (item == null) {
            return null;
        }
        // Plain stored items get no header lines, only the extra lore after their own.
        return wrap(item, List.of(), ctx.text().lines(extraLore, vars));
    }

    /**
     * The listing item icon: the configured {@code header} lines before the
     * item's own lore and the given body lines after it; {@code null} when the
     * payload cannot be decoded.
     */
    public ItemStack listing(ItemPayload payload, List<String> body, Text.Vars vars) {
        ItemStack item = ctx.codec.tryDecode(payload);
        if (item == null) {
            return null;
        }
        List<String> header =
                ctx.config().listingLore().getOrDefault("header", List.of());
        return wrap(item, ctx.text().lines(header, vars),
                ctx.text().lines(body, vars));
    }

    private ItemStack wrap(ItemStack item,
                           List<Component> before,
                           List<Component> after) {
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            ctx.platform.wrapLore(meta, before, after);
            item.setItemMeta(meta);
        }
        return ctx.display.mark(item);
    }

    /** Barrier for an item whose stored bytes can no longer be decoded. */
    public ItemStack unreadable(ItemPayload payload) {
        ItemStack item = new ItemStack(Material.BARRIER);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            ctx.platform.displayName(meta, ctx.text().line("<warm>Unreadable item", null));
            // The item cannot be decoded, so the count and name shown come from the payload's
            // stored fields.
            ctx.platform.lore(meta, List.of(
                    ctx.text().line("<muted>{name}", Text.Vars.of()
                            .put("name", payload.amount() + "x " + payload.name())),
                    ctx.text().line("<muted>Kept safely; staff can help.", null)));
            item.setItemMeta(meta);
        }
        return ctx.display.mark(item);
    }

    /** True for any {@code *SHULKER_BOX} item. */
    public static boolean isShulker(ItemStack item) {
        // A suffix match covers the plain SHULKER_BOX and every coloured variant.
        return item != null && item.getType().name().endsWith("SHULKER_BOX");
    }

    /**
     * The contents of a shulker item, or 27 empty slots when it carries no
     * shulker block state.
     */
    public static ItemStack[] shulkerContents(ItemStack item) {
        // Contents are read only when the meta carries a block state that is a ShulkerBox. Any
        // other item takes the fallback.
        if (item.getItemMeta() instanceof org.bukkit.inventory.meta.BlockStateMeta bsm
                && bsm.hasBlockState() && bsm.getBlockState() instanceof org.bukkit.block.ShulkerBox box) {
            return box.getInventory().getContents();
        }
        // The fallback holds 27 null entries, the size of a shulker box, so callers must handle
        // null slots.
        return new ItemStack[27];
    }

    /** True when the stored item is any {@code *SHULKER_BOX}. */
    public static boolean isShulker(ItemPayload payload) {
        // This checks the stored material name, so no decode is needed.
        return payload.material().endsWith("SHULKER_BOX");
    }
}
