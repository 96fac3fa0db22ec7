package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.permissions.Permissible;

/** Stand-in for Paper's command sender, an Adventure audience. */
public interface CommandSender extends Permissible, Audience {
    void sendMessage(String message);

    String getName();

    Spigot spigot();

    /** Stand-in for Spigot's BungeeCord chat part of a sender. */
    class Spigot {
        public void sendMessage(BaseComponent... components) {
            throw new UnsupportedOperationException("not supported by this sender");
        }
    }
}
