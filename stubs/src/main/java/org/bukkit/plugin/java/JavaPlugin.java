package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/** Stand-in for Bukkit's Java plug-in base; the stand-in server calls init before onEnable. */
public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private Logger logger;
    private ClassLoader loader;
    private java.util.function.Function<String, PluginCommand> commands;
    private volatile boolean enabled;

    /**
     * Does nothing, where Bukkit's constructor throws unless its plug-in class loader made the
     * class; until init runs every field stays null.
     */
    protected JavaPlugin() {
    }

    /** Called once by the stand-in server. */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder, Logger logger,
            ClassLoader loader, java.util.function.Function<String, PluginCommand> commands) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.logger = logger;
        this.loader = loader;
        this.commands = commands;
    }

    /** Called by the stand-in server's plug-in manager around onEnable and onDisable. */
    public final void setEnabled(boolean value) {
        if (enabled == value) {
            return;
        }
        enabled = value;
        if (value) {
            onEnable();
        } else {
            onDisable();
        }
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    @Override
    public final String getName() {
        return description.getName();
    }

    @Override
    public final Server getServer() {
        return server;
    }

    @Override
    public final PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public final File getDataFolder() {
        return dataFolder;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    public PluginCommand getCommand(String name) {
        return commands.apply(name);
    }

    public InputStream getResource(String filename) {
        try {
            URL url = loader.getResource(filename);
            if (url == null) {
                return null;
            }
            var connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }
}
