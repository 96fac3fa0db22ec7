package org.bukkit.inventory;

import java.util.HashMap;

/** Stand-in for Bukkit's player inventory: 36 storage slots and a held hotbar slot. */
public interface PlayerInventory extends Inventory {
    HashMap<Integer, ItemStack> addItem(ItemStack... items);

    ItemStack[] getContents();

    ItemStack[] getStorageContents();

    ItemStack getItem(int index);

    void setItem(int index, ItemStack item);

    int getSize();

    int getMaxStackSize();

    int getHeldItemSlot();

    void setHeldItemSlot(int slot);

    ItemStack getItemInMainHand();
}
