package org.bukkit.event.inventory;

/** Stand-in for Bukkit's click types (those the stand-in console can make). */
public enum ClickType {
    LEFT,
    SHIFT_LEFT,
    RIGHT,
    SHIFT_RIGHT
}
