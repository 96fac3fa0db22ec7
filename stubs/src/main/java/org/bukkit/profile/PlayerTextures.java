package org.bukkit.profile;

import java.net.URL;

/** Stand-in for Bukkit's PlayerTextures: the skin of a profile. */
public interface PlayerTextures {
    URL getSkin();

    void setSkin(URL skinUrl);
}
