package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

/** Stand-in for Bukkit's dropped item entity. */
public interface Item extends Entity {
    ItemStack getItemStack();
}
