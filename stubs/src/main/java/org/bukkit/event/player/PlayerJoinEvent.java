package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** Stand-in for Bukkit's join event. */
public class PlayerJoinEvent extends PlayerEvent {
    public PlayerJoinEvent(Player who) {
        super(who);
    }
}
