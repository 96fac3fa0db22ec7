package org.bukkit.inventory.meta;

/** Stand-in for Bukkit's Damageable meta: the wear of a tool or armour piece. */
public interface Damageable extends ItemMeta {

    int getDamage();

    void setDamage(int damage);
}
