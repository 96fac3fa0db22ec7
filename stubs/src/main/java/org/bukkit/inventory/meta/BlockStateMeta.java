package org.bukkit.inventory.meta;

import org.bukkit.block.BlockState;

/** Stand-in for Bukkit's BlockStateMeta: the block state stored on an item (a shulker box's contents). */
public interface BlockStateMeta extends ItemMeta {
    boolean hasBlockState();

    /** A copy of the stored state, or a fresh empty one; changes apply through setBlockState. */
    BlockState getBlockState();

    void setBlockState(BlockState blockState);
}
