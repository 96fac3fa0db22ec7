package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;

/** Stand-in for Bukkit's entity. */
public interface Entity extends CommandSender {
    UUID getUniqueId();

    Location getLocation();

    void remove();

    /**
     * Paper and Folia only; Spigot's Entity has no such method.
     */
    EntityScheduler getScheduler();
}
