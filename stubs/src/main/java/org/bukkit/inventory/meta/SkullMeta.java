package org.bukkit.inventory.meta;

import org.bukkit.profile.PlayerProfile;

/** Stand-in for Bukkit's SkullMeta: the profile a player head shows. */
public interface SkullMeta extends ItemMeta {
    PlayerProfile getOwnerProfile();

    void setOwnerProfile(PlayerProfile profile);
}
