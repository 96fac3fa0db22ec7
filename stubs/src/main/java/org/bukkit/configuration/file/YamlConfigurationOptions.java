package org.bukkit.configuration.file;

import java.util.List;

/** Stand-in for Bukkit's YamlConfigurationOptions: the header and whether defaults are saved. */
public class YamlConfigurationOptions {
    /**
     * Bukkit's options also cover indent, width, footer and comment parsing, which this stub does
     * not have.
     */
    List<String> header = List.of();
    boolean copyDefaults;

    YamlConfigurationOptions() {
    }

    public YamlConfigurationOptions header(String value) {
        header = value == null ? List.of() : List.of(value.split("\n", -1));
        return this;
    }

    public String header() {
        return String.join("\n", header);
    }

    public YamlConfigurationOptions copyDefaults(boolean value) {
        copyDefaults = value;
        return this;
    }

    public boolean copyDefaults() {
        return copyDefaults;
    }
}
