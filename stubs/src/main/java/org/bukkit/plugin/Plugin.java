/*
 * Unlike Bukkit's, does not extend TabExecutor and has no config, resource or class loader
 * methods.
 */
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;
import org.bukkit.Server;

/** Stand-in for Bukkit's plug-in. */
public interface Plugin {
    String getName();

    Logger getLogger();

    boolean isEnabled();

    File getDataFolder();

    PluginDescriptionFile getDescription();

    Server getServer();

    void onEnable();

    void onDisable();
}
