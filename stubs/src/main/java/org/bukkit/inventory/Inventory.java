package org.bukkit.inventory;

import java.util.HashMap;

/** Stand-in for Bukkit's Inventory: numbered slots of item stacks, null when empty. */
public interface Inventory {
    int getSize();

    int getMaxStackSize();

    ItemStack getItem(int index);

    void setItem(int index, ItemStack item);

    /** Fills similar stacks, then empty slots; returns what did not fit, by argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);

    ItemStack[] getContents();

    ItemStack[] getStorageContents();

    void clear();

    InventoryHolder getHolder();

    InventoryHolder getHolder(boolean useSnapshot);
}
