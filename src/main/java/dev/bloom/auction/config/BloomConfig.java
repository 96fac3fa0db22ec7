package dev.bloom.auction.config;

import java.util.List;
import java.util.Map;

/**
 * The validated, immutable snapshot of every configuration file. A reload
 * replaces the whole record atomically; nothing ever reads a partial mix.
 */
public record BloomConfig(
        ConfigTypes.Settings settings,
        ConfigTypes.ReviewReminderSettings reviewReminder,
        ConfigTypes.Theme theme,
        Map<String, ConfigTypes.SoundSpec> sounds,
        Map<String, Object> messages,
        Map<String, ConfigTypes.MenuSpec> menus,
        Map<String, List<String>> listingLore,
        Map<String, String> sortNames,
        String sortOptionSelected,
        String sortOption,
        List<ConfigTypes.CategoryDef> categories,
        ConfigTypes.DiscordSettings discord) {

    /** A single message template, or empty string when the key is absent. */
    public String message(String key) {
        // A missing key or a non-string value, such as a list, yields "" rather than null.
        Object value = messages.get(key);
        return value instanceof String s ? s : "";
    }

    @SuppressWarnings("unchecked")
    public List<String> messageList(String key) {
        Object value = messages.get(key);
        // The cast does not check elements, so a non-string entry fails only when read as a
        // String.
        return value instanceof List<?> list ? (List<String>) list : List.of();
    }

    /**
     * Returns null for an unknown id; there is no default.
     */
    public ConfigTypes.MenuSpec menu(String id) {
        return menus.get(id);
    }

    public ConfigTypes.SoundSpec sound(String id) {
        return sounds.get(id);
    }
}
