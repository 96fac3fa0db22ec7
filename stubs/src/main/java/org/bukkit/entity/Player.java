package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.SoundCategory;

/** Stand-in for Bukkit's player. */
public interface Player extends HumanEntity, OfflinePlayer {
    void playSound(Location location, String sound, SoundCategory category, float volume, float pitch);

    void saveData();
}
