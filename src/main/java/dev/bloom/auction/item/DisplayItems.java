package dev.bloom.auction.item;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * Marks the copies of items that menus show, so such a copy is recognised wherever it turns up:
 * it cannot be listed, and it is purged from inventories and the ground.
 */
public final class DisplayItems {

    private final NamespacedKey key;

    public DisplayItems(Plugin plugin) {
        this.key = new NamespacedKey(plugin, "display");
    }

    /** Marks and returns the given stack (a copy made for a menu); name, lore and amount stay. */
    public ItemStack mark(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        // Air has no meta and cannot carry the marker, so it is returned as is.
        if (meta == null) return item;
        meta.getPersistentDataContainer().set(key, PersistentDataType.BYTE, (byte) 1);
        item.setItemMeta(meta);
        return item;
    }

    public boolean isMarked(ItemStack item) {
        // Empty slots come as null and an empty cursor as air.
        if (item == null || item.getType().isAir() || !item.hasItemMeta()) return false;
        return item.getItemMeta().getPersistentDataContainer().has(key, PersistentDataType.BYTE);
    }
}
