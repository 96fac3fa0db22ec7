package org.bukkit.block;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/** Stand-in for Bukkit's ShulkerBox block state: a 27-slot container. */
public interface ShulkerBox extends BlockState, InventoryHolder {
    @Override
    Inventory getInventory();
}
