/*
 * Builds the default YAML for one config file in the chosen language. normalize maps any input to
 * "tr" or "en". defaults loads the English resource and, for Turkish, copies every leaf value of
 * the lang/tr version over a copy of it, so keys the translation lacks keep their English text. A
 * missing or unreadable resource becomes an empty configuration and not an error.
 */
package dev.bloom.auction.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.function.Function;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/** Built-in message fallbacks for shipped language overlays. */
final class LanguageBundles {

    private LanguageBundles() {
    }

    static String normalize(String language) {
        if (language == null || language.isBlank()) {
            return "en";
        }
        String code = language.trim().toLowerCase(Locale.ROOT);
        // Only "tr" survives, ignoring case and surrounding spaces; any other code, such as "de",
        // falls back to "en".
        return code.equals("tr") ? "tr" : "en";
    }

    static YamlConfiguration defaults(Function<String, InputStream> resources, String file, String language) {
        YamlConfiguration english = load(resources, file);
        // The comparison is exact, so language must already be normalized; "TR" would get English
        // here.
        if (!"tr".equals(language)) {
            return english;
        }

        YamlConfiguration turkish = load(resources, "lang/tr/" + file);
        // A missing or empty Turkish file leaves the English defaults unchanged.
        if (turkish == null || turkish.getKeys(true).isEmpty()) {
            return english;
        }

        YamlConfiguration merged = copy(english);
        for (String key : turkish.getKeys(true)) {
            // Only leaf values are copied, so a translated section never replaces an English
            // section as a whole, and nested English keys that the translation lacks survive.
            if (!turkish.isConfigurationSection(key)) {
                merged.set(key, turkish.get(key));
            }
        }
        return merged;
    }

    private static YamlConfiguration copy(YamlConfiguration source) {
        // The merge writes into this new copy, so the english configuration object is not changed.
        YamlConfiguration copy = new YamlConfiguration();
        for (String key : source.getKeys(true)) {
            if (!source.isConfigurationSection(key)) {
                copy.set(key, source.get(key));
            }
        }
        return copy;
    }

    private static YamlConfiguration load(Function<String, InputStream> resources, String path) {
        // The resource function may return null for a missing path; try-with-resources skips close
        // on null, and an empty configuration is returned.
        try (InputStream in = resources.apply(path)) {
            if (in == null) {
                return new YamlConfiguration();
            }
            YamlConfiguration yaml = new YamlConfiguration();
            try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                yaml.load(reader);
            }
            return yaml;
        } catch (IOException | InvalidConfigurationException ignored) {
            return new YamlConfiguration();
        }
    }
}
