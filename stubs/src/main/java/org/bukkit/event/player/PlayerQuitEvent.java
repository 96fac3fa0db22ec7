package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** Stand-in for Bukkit's quit event. */
public class PlayerQuitEvent extends PlayerEvent {
    public PlayerQuitEvent(Player who) {
        super(who);
    }
}
