package org.bukkit;

import java.util.UUID;
import org.bukkit.permissions.ServerOperator;

/** Stand-in for Bukkit's offline player. */
public interface OfflinePlayer extends ServerOperator {
    String getName();

    UUID getUniqueId();

    boolean isOnline();
}
