package org.bukkit.plugin;

import java.util.Map;

/** Stand-in for plugin.yml as read by the server. */
public final class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;
    private final Map<String, Map<String, Object>> commands;

    /**
     * Takes the values as given, without the plugin.yml parsing or name validation that Bukkit
     * does.
     */
    public PluginDescriptionFile(String name, String version, String main,
            Map<String, Map<String, Object>> commands) {
        this.name = name;
        this.version = version;
        this.main = main;
        this.commands = commands;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    public Map<String, Map<String, Object>> getCommands() {
        return commands;
    }
}
