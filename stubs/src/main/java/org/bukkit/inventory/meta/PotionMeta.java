package org.bukkit.inventory.meta;

import org.bukkit.potion.PotionType;

/** Stand-in for Bukkit's PotionMeta: the base potion of a potion item. */
public interface PotionMeta extends ItemMeta {
    void setBasePotionType(PotionType type);

    PotionType getBasePotionType();
}
