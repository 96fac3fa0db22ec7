package org.bukkit.configuration.serialization;

import java.util.Map;

/**
 * Stand-in for Bukkit's ConfigurationSerializable: an object written to YAML as a map under an
 * {@code ==} key naming its class, and rebuilt by that class's static {@code deserialize(Map)}.
 */
public interface ConfigurationSerializable {
    Map<String, Object> serialize();
}
