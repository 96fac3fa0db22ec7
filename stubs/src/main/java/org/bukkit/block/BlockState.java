package org.bukkit.block;

/** Stand-in for Bukkit's BlockState: a snapshot of a block, here as stored on an item. */
public interface BlockState {
}
