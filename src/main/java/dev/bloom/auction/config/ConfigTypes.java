/*
 * Groups the records that hold parsed configuration values, the Issue record for problems found
 * while loading, and the Validators hook. The records only carry values; MenuSpec also offers
 * lookups by name that return null for names missing from their maps. Validators lets the loader
 * check names against material and sound registries, and PERMISSIVE accepts everything.
 */
package dev.bloom.auction.config;

import java.util.List;
import java.util.Map;

/** Typed views of each YAML file, built by {@link ConfigLoader}. */
public final class ConfigTypes {

    private ConfigTypes() {
    }

    /**
     * The text is a level, the file, an arrow and the path when the path is non-empty, then the
     * message; for example Issue(true, "config.yml", "fees.max", "must be positive") prints "ERROR
     * config.yml → fees.max: must be positive". The path must not be null because isEmpty is
     * called on it.
     */
    public record Issue(boolean error, String file, String path, String message) {
        @Override
        public String toString() {
            return (error ? "ERROR " : "WARNING ") + file
                    + (path.isEmpty() ? "" : " \u2192 " + path)
                    + ": " + message;
        }
    }

    /** Hooks into platform registries. */
    public interface Validators {
        boolean isItemMaterial(String name);

        boolean soundExists(String key);

        /**
         * Both checks return true for any input, so no name or key is rejected when this instance
         * is used.
         */
        Validators PERMISSIVE = new Validators() {
            @Override
            public boolean isItemMaterial(String name) {
                return true;
            }

            @Override
            public boolean soundExists(String key) {
                return true;
            }
        };
    }

    public record ReviewReminderSettings(
            boolean enabled,
            boolean debug,
            long delayMillis,
            boolean soundEnabled,
            float soundVolume,
            float soundPitch) {
    }

    /**
     * Fields ending in Minor are amounts in minor currency units, fields ending in Millis are
     * milliseconds, and basis points are hundredths of a percent, so 250 means 2.5%.
     */
    public record Settings(
            int decimalPlaces,
            String currencyFormat,
            char groupSeparator,
            char decimalSeparator,
            boolean trimZeroDecimals,
            boolean compactInMenus,
            boolean allowShorthand,
            long durationMillis,
            long minPriceMinor,
            long maxPriceMinor,
            int defaultLimit,
            boolean blockCreative,
            long confirmTimeoutMillis,
            boolean feeEnabled,
            long feeFlatMinor,
            int feeBasisPoints,
            long feeMaxMinor,
            boolean taxEnabled,
            int taxBasisPoints,
            List<String> prohibitedPatterns,
            boolean checkContents,
            boolean saveDataAfterTransfer,
            long clickCooldownMillis,
            int payoutMaxAttempts,
            long payoutRetryDelayMillis,
            boolean notifyStaffOnJoin,
            long expirationCheckMillis,
            long payoutCheckMillis,
            long searchTimeoutMillis,
            int searchMaxLength,
            String databaseFile,
            int startupBackups,
            String language,
            boolean metricsEnabled) {
    }

    public record Theme(
            String primary,
            String primaryDark,
            String text,
            String muted,
            String warm,
            String danger,
            String accent,
            String success,
            String flower,
            String heart) {
    }

    public record SoundSpec(String key, float volume, float pitch) {
    }

    public record ButtonSpec(int slot, String material, String name, List<String> lore) {
    }

    /**
     * The button, item, slots, list and string lookups each read from their own map and return
     * null when the name is absent.
     */
    public record MenuSpec(
            String id,
            String title,
            int size,
            Map<String, ButtonSpec> buttons,
            Map<String, ButtonSpec> items,
            Map<String, List<Integer>> slots,
            Map<String, List<String>> lists,
            Map<String, String> strings,
            int itemSlot) {

        public ButtonSpec button(String name) {
            return buttons.get(name);
        }

        public ButtonSpec item(String name) {
            return items.get(name);
        }

        public List<Integer> slots(String name) {
            return slots.get(name);
        }

        public List<String> list(String name) {
            return lists.get(name);
        }

        public String string(String name) {
            return strings.get(name);
        }
    }

    public record CategoryDef(
            String id,
            String name,
            String icon,
            int slot,
            List<String> patterns,
            boolean matchRest) {
    }

    public record FieldSpec(String name, String value, boolean inline) {
    }

    /**
     * timeoutMillis and retryDelayMillis are milliseconds, and maxAttempts is a count of tries.
     */
    public record DiscordSettings(
            boolean enabled,
            String webhookUrl,
            String username,
            String avatarUrl,
            String title,
            int color,
            List<FieldSpec> fields,
            String footer,
            boolean timestamp,
            long timeoutMillis,
            int maxAttempts,
            long retryDelayMillis) {
    }
}
