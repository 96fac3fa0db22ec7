package org.bukkit.profile;

import java.util.UUID;

/** Stand-in for Bukkit's PlayerProfile: a player's id, name and skin textures. */
public interface PlayerProfile extends Cloneable {
    UUID getUniqueId();

    String getName();

    PlayerTextures getTextures();

    void setTextures(PlayerTextures textures);

    PlayerProfile clone();
}
