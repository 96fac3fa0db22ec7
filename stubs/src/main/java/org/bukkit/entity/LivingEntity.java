package org.bukkit.entity;

/** Stand-in for Bukkit's living entity. */
public interface LivingEntity extends Entity {
}
