/*
 * Reads the plugin's five YAML files, lays each user file over built-in defaults from the jar, and
 * validates every value into one immutable BloomConfig snapshot. load opens config.yml first,
 * because its language setting picks which localized defaults the other four files use. Each
 * opened file becomes a Section, which resolves paths user-first, records its own errors and
 * warnings, and returns bounded fallback values instead of throwing. The readers then run in a
 * fixed order; menus come before categories because category slots are checked against the
 * categories menu. A snapshot is returned only if no file recorded an error; otherwise the result
 * holds a null snapshot and every collected issue.
 */
package dev.bloom.auction.config;

import dev.bloom.auction.money.FeeMath;
import dev.bloom.auction.money.MoneyContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Loads every configuration file, producing a new {@link BloomConfig} only
 * when the whole set proves valid. Five files are owned here:
 * {@code config.yml}, {@code messages.yml}, {@code menus.yml},
 * {@code categories.yml} and {@code discord.yml}. Any error rejects the
 * complete load.
 */
public final class ConfigLoader {
    /** Every external file owned by the configuration subsystem. */
    public static final List<String> FILES = List.of(
            "config.yml", "messages.yml", "menus.yml", "categories.yml", "discord.yml");

    /** The newest file-format version this build understands. */
    public static final int CONFIG_VERSION = 5;

    /**
     * A '#' followed by exactly six hex digits in either case; used both by Section.color and when
     * turning the Discord embed colour into a number.
     */
    private static final Pattern HEX = Pattern.compile("^#[0-9A-Fa-f]{6}$");
    /**
     * An optional lowercase namespace ending in ':' followed by a lowercase path of letters,
     * digits, '_', '.', '/' and '-'; both ui.button.click and minecraft:ui.button.click match.
     */
    private static final Pattern SOUND_KEY =
            Pattern.compile("^([a-z0-9_.-]+:)?[a-z0-9_./-]+$");
    /**
     * Applied after upper-casing, so material names and wildcard patterns may use only A-Z,
     * digits, '_' and '*'; a space or ':' inside an entry fails.
     */
    private static final Pattern MATERIAL_PATTERN =
            Pattern.compile("^[A-Z0-9_*]+$");
    /**
     * A bare file name ending in .db; no path separators are accepted, so the value is a single
     * name inside the data folder.
     */
    private static final Pattern DB_FILE =
            Pattern.compile("^[A-Za-z0-9_.-]+\\.db$");
    /**
     * Accepts the ptb. or canary. subdomain or none, discord.com or discordapp.com, a numeric
     * webhook id and a token of letters, digits, '_' and '-'.
     */
    private static final Pattern WEBHOOK = Pattern.compile(
            "^https://(?:(?:ptb|canary)\\.)?discord(?:app)?\\.com"
                    + "/api/webhooks/[0-9]+/[A-Za-z0-9_-]+$");

    /** The six sound events the plugin plays. */
    private static final List<String> SOUNDS = List.of(
            "click", "page", "open", "success", "purchase", "error");

    /**
     * Result of one load attempt: a usable snapshot, or a null snapshot with
     * the blocking issues. Warnings can appear beside a successful snapshot.
     */
    public record Result(BloomConfig config, List<ConfigTypes.Issue> issues) {
        /**
         * A snapshot exists only when no error was recorded; warnings alone never make this false.
         */
        public boolean ok() { return config != null; }

        /**
         * Both filters keep the order in which the issues were collected.
         */
        public List<ConfigTypes.Issue> errors() {
            return issues.stream().filter(ConfigTypes.Issue::error).toList();
        }

        public List<ConfigTypes.Issue> warnings() {
            return issues.stream().filter(i -> !i.error()).toList();
        }
    }

    /** One inventory: its base size and the controls it must define. */
    private record MenuRule(String id, int size, List<String> buttons,
                            List<String> items, List<String> slotLists,
                            List<String> lists, List<String> strings,
                            boolean itemSlot) {}

    /**
     * The complete menu contract. The loader walks exactly these keys, so a
     * control that a menu reads can never be missing from the validated
     * configuration.
     */
    private static final List<MenuRule> MENU_RULES = List.of(
            new MenuRule("market", 54,
                    List.of("previous", "my-listings", "collection", "browse",
                            "history", "quick-buy-off", "next"),
                    List.of("empty", "quick-buy-on", "processing", "purchased",
                            "unavailable"),
                    List.of("listing-slots"), List.of(), List.of("search-none"), false),
            new MenuRule("browse", 27,
                    List.of("search", "category", "sort", "reset", "back"),
                    List.of(), List.of(), List.of(), List.of(), false),
            new MenuRule("my-listings", 54,
                    List.of("back", "previous", "info", "next", "collection"),
                    List.of("empty"), List.of("listing-slots"), List.of(),
                    List.of("unlimited"), false),
            new MenuRule("collection", 54,
                    List.of("back", "previous", "info", "next"), List.of("empty"),
                    List.of("entry-slots"), List.of("entry-lore", "review-lore"),
                    List.of("reasons.cancelled", "reasons.expired",
                            "reasons.admin-removed", "reasons.purchase-overflow",
                            "reasons.claim-overflow", "reasons.recovery",
                            "reasons.prohibited"), false),
            new MenuRule("history", 54,
                    List.of("back", "previous", "filter", "next"), List.of("empty"),
                    List.of("entry-slots"), List.of("purchase-lore", "sale-lore"),
                    List.of("title-other", "status-names.completed",
                            "status-names.payout-pending", "status-names.under-review",
                            "filter-names.all", "filter-names.purchases",
                            "filter-names.sales", "date-format"), false),
            new MenuRule("sell-confirm", 27, List.of("cancel", "confirm"),
                    List.of(), List.of(), List.of("item-lore"),
                    List.of("none", "tax-rule"), true),
            new MenuRule("buy-confirm", 27, List.of("cancel", "confirm"),
                    List.of(), List.of(),
                    List.of("item-lore", "preview-hint"), List.of(), true),
            new MenuRule("shulker-preview", 36, List.of("back"),
                    List.of(), List.of(), List.of(), List.of(), false),
            new MenuRule("categories", 0, List.of("back"),
                    List.of(), List.of(),
                    List.of("lore", "selected-lore"), List.of(), false));

    /** The appendable listing-lore blocks. */
    public static final List<String> LISTING_LORE = List.of(
            "header", "market", "market-quick", "market-own", "market-expired",
            "my-listings", "my-listings-armed", "preview-hint");

    /**
     * Sort keys whose display names load() reads from sort-names.<key>; a missing name falls back
     * to the default with a warning.
     */
    private static final List<String> SORTS = List.of(
            "newest", "price-low", "price-high", "ending-soon");

    /**
     * Data folder that holds the five editable files.
     */
    private final Path folder;
    /**
     * Returns a jar resource stream for a file name, or null when the jar has none; this class
     * closes each stream after use.
     */
    private final Function<String, InputStream> defaults;
    /**
     * Server-version checks for item materials and sound keys, used wherever a value's validity
     * depends on the running server.
     */
    private final ConfigTypes.Validators validators;

    public ConfigLoader(Path folder,
                        Function<String, InputStream> defaults,
                        ConfigTypes.Validators validators) {
        this.folder = folder;
        this.defaults = defaults;
        this.validators = validators;
    }

    /**
     * Creates any missing file from the plugin jar. Existing files are left
     * exactly as the administrator wrote them; their missing keys are filled
     * at load time from defaults rather than copying a second document.
     */
    public void saveDefaults() throws IOException {
        // Creating the folder first lets the copies succeed on a first start; existing files are
        // skipped so nothing an administrator edited is overwritten.
        Files.createDirectories(folder);
        for (String name : FILES) {
            Path target = folder.resolve(name);
            if (Files.exists(target)) continue;
            // A jar without the resource raises an IOException, which ends the loop, so files
            // later in FILES are not created either.
            try (InputStream in = defaults.apply(name)) {
                if (in == null) {
                    throw new IOException("default " + name + " missing from plugin jar");
                }
                Files.copy(in, target);
            }
        }
    }

    /**
     * Validates the entire external configuration set. The previous snapshot
     * is used only for restart-only settings.
     */
    public Result load(BloomConfig previous) {
        // Holds issues raised while opening files; each Section keeps its own list, merged into
        // this one before every return after the files are opened.
        List<ConfigTypes.Issue> issues = new ArrayList<>();
        // config.yml is opened unlocalized because the language setting it holds decides how the
        // other four files are opened.
        Section configFile = open("config.yml", issues, false, "en");
        // Only open() failures are in the list at this point, such as invalid YAML or missing jar
        // defaults; without a parsed config.yml nothing else can be read.
        if (configFile == null || issues.stream().anyMatch(ConfigTypes.Issue::error)) {
            return new Result(null, List.copyOf(issues));
        }
        // Errors found by settings() stay in the config.yml section and do not stop the other
        // files from opening; they surface at the merges below.
        ConfigTypes.Settings settings = settings(configFile, previous);
        String language = settings.language();

        // A HashMap, so the order in which per-file issues are merged below is not fixed.
        Map<String, Section> files = new HashMap<>();
        files.put("config.yml", configFile);
        for (String name : FILES) {
            if (name.equals("config.yml")) continue;
            // A file that fails to open is left out of the map; its error is already in issues, so
            // the check below returns before any reader touches it.
            Section section = open(name, issues, true, language);
            if (section != null) files.put(name, section);
        }
        // Reached when any localized file could not be opened; section issues, including
        // settings() errors from config.yml, are merged so the report is complete.
        if (issues.stream().anyMatch(ConfigTypes.Issue::error)) {
            for (Section s : files.values()) issues.addAll(s.issues);
            return new Result(null, List.copyOf(issues));
        }
        // Every reader records problems on its Section instead of throwing, so one pass reports
        // all mistakes at once.
        try {
            ConfigTypes.ReviewReminderSettings reviewReminder = reviewReminder(configFile);
            ConfigTypes.Theme theme = theme(configFile);
            Map<String, ConfigTypes.SoundSpec> sounds = sounds(files.get("config.yml"));
            Map<String, Object> messages = messages(files.get("messages.yml"));
            Section menus = files.get("menus.yml");
            Map<String, ConfigTypes.MenuSpec> menuSpecs = new LinkedHashMap<>();
            // Menus are built in MENU_RULES order; the categories menu must exist before
            // categories() runs, since its size and back slot bound the category slots.
            for (MenuRule rule : MENU_RULES) {
                menuSpecs.put(rule.id(), menu(menus, rule));
            }
            // Every appendable lore block is read straight from the file; the
            // key set is fixed here, so a menu can never ask for a block that
            // was not validated.
            Map<String, List<String>> listingLore = new LinkedHashMap<>();
            for (String key : LISTING_LORE) {
                listingLore.put(key, menus.stringList("listing-lore." + key));
            }
            Map<String, String> sortNames = new LinkedHashMap<>();
            for (String key : SORTS) {
                sortNames.put(key, menus.string("sort-names." + key));
            }
            String sortSelected = menus.string("sort-option-selected");
            String sortOption = menus.string("sort-option");
            List<ConfigTypes.CategoryDef> categories =
                    categories(files.get("categories.yml"), menuSpecs.get("categories"));
            ConfigTypes.DiscordSettings discord = discord(files.get("discord.yml"));

            // Only now are all section issues merged, so the final decision sees errors from every
            // reader.
            for (Section s : files.values()) issues.addAll(s.issues);
            if (issues.stream().anyMatch(ConfigTypes.Issue::error)) {
                return new Result(null, List.copyOf(issues));
            }
            // Maps and lists are wrapped or copied so the snapshot cannot be changed through the
            // builders used in this method.
            BloomConfig config = new BloomConfig(settings, reviewReminder, theme, Map.copyOf(sounds),
                    Collections.unmodifiableMap(messages), Collections.unmodifiableMap(menuSpecs),
                    Collections.unmodifiableMap(listingLore),
                    Collections.unmodifiableMap(sortNames), sortSelected, sortOption, List.copyOf(categories), discord);
            return new Result(config, List.copyOf(issues));
        } catch (RuntimeException e) {
            // An unexpected exception from a reader becomes one blocking issue tagged (loader),
            // added after the issues already recorded, instead of escaping to the caller.
            for (Section s : files.values()) issues.addAll(s.issues);
            issues.add(new ConfigTypes.Issue(true, "(loader)", "", "unexpected problem while reading configuration: " + e));
            return new Result(null, List.copyOf(issues));
        }
    }
    /**
     * Builds the Section for one file. For config.yml the defaults come straight from the jar
     * resource; for the others LanguageBundles supplies both English and chosen-language defaults,
     * and an empty key set counts as missing. Every failure adds one error to issues and returns
     * null.
     */
    private Section open(String name, List<ConfigTypes.Issue> issues, boolean localized, String language) {
        YamlConfiguration defaultsYaml;
        YamlConfiguration englishDefaults = null;
        if (!localized) {
            defaultsYaml = new YamlConfiguration();
            try (InputStream in = defaults.apply(name)) {
                if (in == null) {
                    issues.add(new ConfigTypes.Issue(true, name, "", "default file missing from plugin jar"));
                    return null;
                }
                try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) { defaultsYaml.load(reader); }
            } catch (IOException | InvalidConfigurationException e) {
                issues.add(new ConfigTypes.Issue(true, name, "", "could not read built-in defaults: " + e.getMessage()));
                return null;
            }
        } else {
            // English defaults are kept beside the translated ones so Section.raw can recognise a
            // user value that still equals the English text.
            englishDefaults = LanguageBundles.defaults(defaults, name, "en");
            defaultsYaml = LanguageBundles.defaults(defaults, name, language);
            if (defaultsYaml.getKeys(true).isEmpty()) {
                issues.add(new ConfigTypes.Issue(true, name, "", "default file missing from plugin jar"));
                return null;
            }
        }
        Path file = folder.resolve(name);
        YamlConfiguration user = new YamlConfiguration();
        // A missing user file is only a warning: user stays empty, so every read falls back to the
        // defaults and warns per key.
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                user.load(reader);
            } catch (InvalidConfigurationException e) {
                issues.add(new ConfigTypes.Issue(true, name, "",
                        "not valid YAML (check indentation and quotes): " + firstLine(e.getMessage())));
                return null;
            } catch (IOException e) {
                issues.add(new ConfigTypes.Issue(true, name, "", "could not read file: " + e.getMessage()));
                return null;
            }
        } else {
            issues.add(new ConfigTypes.Issue(false, name, "", "file not found, using built-in defaults"));
        }
        // Unlocalized files are tagged en and have no English defaults, so the Turkish
        // substitution in Section.raw never applies to config.yml.
        return new Section(name, user, defaultsYaml, englishDefaults, localized ? language : "en");
    }

    /**
     * Compares after normalizing lists, so a user list [1, 2] equals a default list ['1', '2']
     * because both become the text list ['1', '2'].
     */
    private static boolean configurationValueEquals(Object left, Object right) {
        return Objects.equals(normalizeConfigValue(left), normalizeConfigValue(right));
    }

    /**
     * Non-list values are compared as they are, so the number 5 and the text '5' still differ.
     */
    private static Object normalizeConfigValue(Object value) {
        if (value instanceof List<?> list) {
            return list.stream().map(String::valueOf).toList();
        }
        return value;
    }

    /**
     * Replaces carriage returns with spaces and keeps the text up to the first line break found at
     * index 200 or later; a message with no break from there on is returned whole. A null message
     * becomes a fixed placeholder.
     */
    private static String firstLine(String message) {
        if (message == null) return "unknown error";
        String compact = message.replace('\r', ' ').trim();
        int cut = compact.indexOf('\n', 200);
        return cut > 0 ? compact.substring(0, cut) : compact;
    }

    // ---------- config.yml ----------

    private ConfigTypes.Settings settings(Section c, BloomConfig previous) {
        // The version has no upper bound here; a newer number only warns, while a value below 1 or
        // a non-number is an error.
        int configVersion = c.integer("config-version", 1, Integer.MAX_VALUE);
        if (configVersion > CONFIG_VERSION) {
            c.warn("config-version", "file is from a newer Bloom version; unknown settings are ignored");
        }
        // decimal-places is the minor-unit scale for every money value read below, from 0 to 4.
        int scale = c.integer("currency.decimal-places", 0, 4);
        String dbFile = c.string("database.file");
        // The pattern check runs on the newly read value, before the restart-only override below
        // can replace it.
        if (!DB_FILE.matcher(dbFile).matches()) {
            c.error("database.file", "must be a plain file name ending in .db, e.g. bloom.db");
        }
        // On a reload, scale and database file keep the running values. Money is parsed after
        // this, so prices and fees use the scale actually in use: with a running scale of 2 and a
        // new file value of 3, '2.50' still becomes 250.
        if (previous != null) {
            ConfigTypes.Settings old = previous.settings();
            if (scale != old.decimalPlaces()) {
                c.warn("currency.decimal-places", "changes only after a restart; still using "
                        + old.decimalPlaces());
                scale = old.decimalPlaces();
            }
            if (!dbFile.equals(old.databaseFile())) {
                c.warn("database.file", "changes only after a restart; still using "
                        + old.databaseFile());
                dbFile = old.databaseFile();
            }
        }
        String format = c.string("currency.format");
        // The format string is only checked for the {amount} placeholder; any other text around it
        // is free.
        if (!format.contains("{amount}")) {
            c.error("currency.format", "must contain {amount}");
        }
        char group = c.character("currency.thousands-separator");
        char decimal = c.character("currency.decimal-separator");
        // Equal separators would make a formatted amount ambiguous, so they are rejected.
        if (group == decimal) {
            c.error("currency.decimal-separator", "must differ from currency.thousands-separator");
        }

        long minPrice = c.money("listings.min-price", scale);
        long maxPrice = c.money("listings.max-price", scale);
        // money() returns 0 for a missing, malformed, negative or too-precise value, so this error
        // fires alongside the one money() already recorded.
        if (minPrice == 0) {
            c.error("listings.min-price", "must be greater than 0");
        }
        if (minPrice > maxPrice) {
            c.error("listings.max-price", "must be at least listings.min-price");
        }

        // Fee and tax values are read even when disabled, so a bad value blocks the load
        // regardless of the enabled flag.
        boolean feeEnabled = c.bool("listing-fee.enabled");
        long feeFlat = c.money("listing-fee.flat", scale);
        int feeBp = c.percent("listing-fee.percent", FeeMath.BASIS_POINTS);
        long feeMax = c.money("listing-fee.max", scale);

        boolean taxEnabled = c.bool("sales-tax.enabled");
        // Tax is bounded at 9999 basis points, 99.99 percent, while the listing fee uses
        // FeeMath.BASIS_POINTS as its upper bound.
        int taxBp = c.percent("sales-tax.percent", 9999);

        List<String> prohibited = new ArrayList<>();
        // Entries are trimmed and upper-cased first, e.g. ' diamond_* ' becomes 'DIAMOND_*'.
        // Malformed entries are errors and dropped; unknown plain names only warn and are kept,
        // while wildcard patterns are never checked against the server.
        for (String raw : c.stringList("prohibited-items.materials")) {
            String pattern = raw.trim().toUpperCase(Locale.ROOT);
            if (!MATERIAL_PATTERN.matcher(pattern).matches()) {
                c.error("prohibited-items.materials",
                        "'" + raw + "' is not a material name or * pattern");
                continue;
            }
            if (!pattern.contains("*") && !validators.isItemMaterial(pattern)) {
                c.warn("prohibited-items.materials",
                        "'" + raw + "' is not an item on this server version");
            }
            prohibited.add(pattern);
        }

        // Durations are milliseconds with fixed bounds, e.g. listings.duration runs from 1 minute
        // to 365 days and confirm-timeout from 10 seconds to 30 minutes; out-of-range values error
        // and become the minimum.
        return new ConfigTypes.Settings(
                scale,
                format,
                group,
                decimal,
                c.bool("currency.trim-zero-decimals"),
                c.bool("currency.compact-in-menus"),
                c.bool("currency.allow-shorthand"),
                c.duration("listings.duration", 60_000L, 365L * 86_400_000L),
                minPrice,
                maxPrice,
                c.integer("listings.default-limit", 0, 1000),
                c.bool("listings.block-creative-mode"),
                c.duration("listings.confirm-timeout", 10_000L, 30L * 60_000L),
                feeEnabled, feeFlat, feeBp, feeMax,
                taxEnabled, taxBp,
                List.copyOf(prohibited),
                c.bool("prohibited-items.check-contents"),
                c.bool("safety.save-player-data-after-transfer"),
                c.integer("safety.click-cooldown-ms", 0, 5000),
                c.integer("safety.payout-max-attempts", 1, 100),
                c.duration("safety.payout-retry-delay", 1_000L, 60L * 60_000L),
                c.bool("safety.notify-staff-on-join"),
                c.duration("tasks.expiration-check", 5_000L, 10L * 60_000L),
                c.duration("tasks.payout-check", 5_000L, 60L * 60_000L),
                c.duration("search.timeout", 5_000L, 5L * 60_000L),
                c.integer("search.max-length", 1, 64),
                dbFile,
                c.integer("database.startup-backups", 0, 100),
                language(c),
                c.bool("metrics.enabled"));
    }

    /** Accepts only languages Bloom really ships; keeps English otherwise. */
    private static String language(Section c) {
        // Blank means English. Otherwise the normalized code is returned; the warning fires when
        // normalizing changed the trimmed, lower-cased input, except for any spelling of en.
        String raw = c.string("language");
        if (raw.isBlank()) return "en";
        String code = LanguageBundles.normalize(raw);
        if (!code.equals(raw.trim().toLowerCase(Locale.ROOT))
                && !raw.trim().equalsIgnoreCase("en")) {
            c.warn("language", "'" + raw + "' is not supported; using English (en). "
                    + "Turkish is tr.");
        }
        return code;
    }

    private ConfigTypes.ReviewReminderSettings reviewReminder(Section c) {
            boolean enabled = c.bool("review-reminder.enabled");
            boolean debug = c.bool("review-reminder.debug");
        // Seconds from 1 to 3600 become milliseconds, giving 1,000 to 3,600,000; a bad value falls
        // back to the minimum, 1 second.
        long delay = c.integer("review-reminder.delay-seconds", 1, 3600) * 1000L;
            boolean soundOn = c.bool("review-reminder.sound.enabled");
            // Volume 0 to 10 and pitch 0.5 to 2 use the same bounds as the sounds block.
            float volume = (float) c.decimal("review-reminder.sound.volume", 0.0, 10.0);
            float pitch = (float) c.decimal("review-reminder.sound.pitch", 0.5, 2.0);
            return new ConfigTypes.ReviewReminderSettings(enabled, debug, delay, soundOn, volume, pitch);
        }

        private ConfigTypes.Theme theme(Section c) {
        // Both the symbol and plain variants are read and length-checked, then use-symbols chooses
        // which pair goes into the theme; with it false, flower-plain and heart-plain are used.
        boolean symbols = c.bool("theme.symbols.use-symbols");
        Map<String, String> marks = new HashMap<>();
        for (String key : List.of("flower", "flower-plain", "heart", "heart-plain")) {
            String value = c.string("theme.symbols." + key);
            if (value.length() > 8) c.error("theme.symbols." + key, "at most 8 characters");
            marks.put(key, value);
        }
        String flower = marks.get(symbols ? "flower" : "flower-plain");
        String heart = marks.get(symbols ? "heart" : "heart-plain");
        // A bad colour falls back to #FFFFFF with an error, so the theme is still built but load()
        // rejects the snapshot.
        return new ConfigTypes.Theme(
                c.color("theme.primary"),
                c.color("theme.primary-dark"),
                c.color("theme.text"),
                c.color("theme.muted"),
                c.color("theme.warm"),
                c.color("theme.danger"),
                c.color("theme.accent"),
                c.color("theme.success"),
                flower, heart);
    }

    // ---------- config.yml sound block ----------

    private Map<String, ConfigTypes.SoundSpec> sounds(Section c) {
        // Each of the six events gets an entry even when silent; a null key means no sound is
        // played.
        Map<String, ConfigTypes.SoundSpec> result = new HashMap<>();
        for (String id : SOUNDS) {
            String base = "sounds." + id;
            // Normalized before matching, so 'UI.Button.Click' is checked as 'ui.button.click'.
            String raw = c.string(base + ".sound").trim().toLowerCase(Locale.ROOT);
            float volume = (float) c.decimal(base + ".volume", 0.0, 10.0);
            float pitch = (float) c.decimal(base + ".pitch", 0.5, 2.0);
            String key = null;
            // 'none' or an empty value leaves the key null without raising any issue.
            if (!raw.equals("none") && !raw.isEmpty()) {
                if (!SOUND_KEY.matcher(raw).matches()) {
                    c.error(base + ".sound",
                            "'" + raw + "' is not a sound key like minecraft:ui.button.click");
                } else {
                    // A bare key gets the minecraft namespace, e.g. ui.button.click becomes
                    // minecraft:ui.button.click.
                    key = raw.contains(":") ? raw : "minecraft:" + raw;
                    // An unknown sound only warns and is silenced, so a key the running server
                    // lacks does not block loading.
                    if (!validators.soundExists(key)) {
                        c.warn(base + ".sound", "'" + key + "' does not exist on this server version; "
                                + "it will be silent");
                        key = null;
                    }
                }
            }
            result.put(id, new ConfigTypes.SoundSpec(key, volume, pitch));
        }
        return result;
    }

// ---------- messages.yml ----------

    /** Every message key present in the defaults. Unknown keys warn (typo guard). */
    private Map<String, Object> messages(Section m) {
        // The expected keys come from the language defaults, not the user file, so every leaf
        // message the defaults define is present in the result, in the defaults' order.
        Map<String, Object> result = new LinkedHashMap<>();
        for (String key : m.defaults.getKeys(true)) {
            if (m.defaults.isConfigurationSection(key)) continue;
            // The default's shape decides the type: a list default reads through stringList, which
            // also turns a single user string into a one-line list.
            if (m.defaults.isList(key)) result.put(key, m.stringList(key));
            else result.put(key, m.string(key));
        }
        // Warn about keys nobody reads, so a typo never silently does nothing.
        for (String key : m.user.getKeys(true)) {
            // Only leaf keys are compared, so a user section that merely groups known keys raises
            // nothing.
            if (!m.user.isConfigurationSection(key) && !m.defaults.contains(key)) {
                m.warn(key, "unknown message key (ignored)");
            }
        }
        return result;
    }

    // ---------- menus.yml ----------

    /** Reads and bounds one menu. Slots are absolute inventory indices. */
    private ConfigTypes.MenuSpec menu(Section m, MenuRule rule) {
        // A rule size of 0 means the size comes from <id>.rows, 1 to 6 rows, e.g. rows 3 gives 27
        // slots; only the categories rule uses this.
        String base = rule.id();
        int size = rule.size();
        if (size == 0) size = m.integer(base + ".rows", 1, 6) * 9;
        String title = m.string(base + ".title");

        // Maps each claimed slot to the path that claimed it; buttons claim first, then item-slot,
        // then slot lists, so an overlap is reported on the later claimer.
        Map<Integer, String> used = new HashMap<>();
        Map<String, ConfigTypes.ButtonSpec> buttons = new LinkedHashMap<>();
        for (String name : rule.buttons()) {
            String path = base + ".buttons." + name;
            // Every button needs a slot inside the inventory; a bad slot errors and falls back to
            // 0.
            ConfigTypes.ButtonSpec button = button(m, path, size, true);
            buttons.put(name, button);
            claim(m, used, button.slot(), path + ".slot", path);
        }
        // Warn about buttons nobody reads, so a typo never silently does nothing.
        ConfigurationSection userButtons = m.user.getConfigurationSection(base + ".buttons");
        // Only direct children are listed, so a misspelled button name warns while keys nested
        // under it are not inspected.
        if (userButtons != null) {
            for (String key : userButtons.getKeys(false)) {
                if (!rule.buttons().contains(key)) {
                    m.warn(base + ".buttons." + key, "unknown button (ignored)");
                }
            }
        }
        int itemSlot = -1;
        if (rule.itemSlot()) {
            // Only the two confirm rules set itemSlot; in every other menu it stays -1, which
            // claim() skips.
            itemSlot = m.integer(base + ".item-slot", 0, size - 1);
            claim(m, used, itemSlot, base + ".item-slot", base + ".item-slot");
        }
        // Slots 0-26 of the preview show the box contents, so the back button
        // must sit in the bottom row.
        if (rule.id().equals("shulker-preview")) {
            // get is non-null here because the shulker-preview rule lists back among its buttons.
            int back = buttons.get("back").slot();
            if (back < 27) {
                m.error(base + ".buttons.back.slot", "must be in the bottom row (27-35); "
                        + "slots 0-26 show the box contents");
            }
        }

        Map<String, List<Integer>> slots = new LinkedHashMap<>();
        for (String name : rule.slotLists()) {
            String path = base + "." + name;
            // An unparsable or out-of-range list comes back empty, so it is reported twice: once
            // by slotList and once as needing at least one slot.
            List<Integer> list = m.slotList(path, size);
            if (list.isEmpty()) m.error(path, "needs at least one slot");
            // Repeats within one list were already removed and the whole list shares one owner
            // path, so only collisions with other controls are errors.
            for (int slot : list) claim(m, used, slot, path, path);
            slots.put(name, list);
        }

        Map<String, ConfigTypes.ButtonSpec> items = new LinkedHashMap<>();
        for (String name : rule.items()) {
            String path = base + "." + name;
            // Only the 'empty' item reads a slot; the others get -1, and no item is entered into
            // the used map.
            items.put(name, button(m, path, size, name.equals("empty")));
        }

        Map<String, List<String>> lists = new LinkedHashMap<>();
        for (String name : rule.lists()) {
            lists.put(name, m.stringList(base + "." + name));
        }

        Map<String, String> strings = new LinkedHashMap<>();
        for (String name : rule.strings()) {
            strings.put(name, m.string(base + "." + name));
        }
        // Reject a bad date pattern at load time.
        String dateFormat = strings.get("date-format");
        // Only the history rule has date-format; the formatter is built just to test the pattern
        // and then discarded, and the raw string is what the snapshot keeps.
        if (dateFormat != null) {
            try {
                java.time.format.DateTimeFormatter
                        .ofPattern(dateFormat, Locale.ENGLISH);
            } catch (IllegalArgumentException e) {
                m.error(base + ".date-format", "not a valid date pattern: " + e.getMessage());
            }
        }

        return new ConfigTypes.MenuSpec(rule.id(), title, size,
                Collections.unmodifiableMap(buttons),
                Collections.unmodifiableMap(items),
                Collections.unmodifiableMap(slots),
                Collections.unmodifiableMap(lists),
                Collections.unmodifiableMap(strings), itemSlot);
    }

    /**
     * Negative slots mean 'no slot' and are skipped. putIfAbsent keeps the first owner, and a
     * repeat by the same owner is allowed. Example: market previous at 45 and listing-slots 0-45
     * report 'slot 45 is already used by market.buttons.previous' on market.listing-slots.
     */
    private static void claim(Section m, Map<Integer, String> used, int slot, String path,
                              String owner) {
        if (slot < 0) return;
        String existing = used.putIfAbsent(slot, owner);
        if (existing != null && !existing.equals(owner)) {
            m.error(path, "slot " + slot + " is already used by " + existing);
        }
    }

    private ConfigTypes.ButtonSpec button(Section m, String path, int size, boolean needsSlot) {
        // The slot is optional, material and name are required. Lore is optional too: when neither
        // file has it, no missing-key issue is raised and the list is empty.
        int slot = needsSlot ? m.integer(path + ".slot", 0, size - 1) : -1;
        String material = m.material(path + ".material");
        String name = m.string(path + ".name");
        List<String> lore = m.has(path + ".lore")
                ? m.stringList(path + ".lore") : List.of();
        return new ConfigTypes.ButtonSpec(slot, material, name, lore);
    }

    // ---------- categories.yml ----------

    /**
     * Category slots must be unique and must not collide with the categories
     * menu's back button.
     */
    private List<ConfigTypes.CategoryDef> categories(Section c, ConfigTypes.MenuSpec menu) {
        // Reads the raw sections directly rather than through Section.raw, so per-key default
        // fallback and the Turkish substitution do not apply to categories.
        List<ConfigTypes.CategoryDef> result = new ArrayList<>();
        ConfigurationSection root = c.user.getConfigurationSection("categories");
        // Without a categories section, a user file with other top-level keys is an error, while
        // an empty or missing file falls back to the built-in set with a warning.
        if (root == null) {
            if (!c.user.getKeys(false).isEmpty()) {
                c.error("categories", "missing the 'categories:' section");
                return result;
            }
            root = c.defaults.getConfigurationSection("categories");
            c.warn("categories", "missing, using built-in categories");
        }
        Set<Integer> slots = new HashSet<>();
        // The categories menu's back button counts as an already taken slot.
        int backSlot = menu.button("back").slot();
        boolean hasAll = false;
        int matchRest = 0;
        for (String id : root.getKeys(false)) {
            String path = "categories." + id;
            ConfigurationSection s = root.getConfigurationSection(id);
            if (s == null) {
                c.error(path, "must be a section with name, icon and slot");
                continue;
            }
            // A missing name is an error; the id stands in so the loop can go on collecting
            // issues.
            String name = s.getString("name");
            if (name == null || name.isBlank()) {
                c.error(path + ".name", "missing");
                name = id;
            }
            // A missing icon reads as empty and fails the check; the message shows the original
            // value, so an absent icon appears as 'null'.
            String icon = String.valueOf(s.get("icon", "")).trim().toUpperCase(Locale.ROOT);
            if (icon.isEmpty() || !validators.isItemMaterial(icon)) {
                c.error(path + ".icon", "'" + String.valueOf(s.get("icon"))
                        + "' is not an item on this server version");
            }
            // isInt rejects text and decimals, which getInt would turn into -1. In a 54-slot menu,
            // slot 54 is out of range and the back button's slot counts as used.
            int slot = s.getInt("slot", -1);
            if (!s.isInt("slot") || slot < 0 || slot >= menu.size()) {
                c.error(path + ".slot", "must be a whole number from 0 to " + (menu.size() - 1));
            } else if (slot == backSlot || !slots.add(slot)) {
                c.error(path + ".slot", "slot " + slot + " is already used");
            }
            List<String> patterns = new ArrayList<>();
            // Same normalization and checks as prohibited-items; unknown plain names warn but stay
            // in the list.
            for (String raw : s.getStringList("materials")) {
                String pattern = raw.trim().toUpperCase(Locale.ROOT);
                if (!MATERIAL_PATTERN.matcher(pattern).matches()) {
                    c.error(path + ".materials", "'" + raw + "' is not a material name or * pattern");
                    continue;
                }
                if (!pattern.contains("*") && !validators.isItemMaterial(pattern)) {
                    c.warn(path + ".materials",
                            "'" + raw + "' is not an item on this server version (ignored)");
                }
                patterns.add(pattern);
            }
            boolean rest = s.getBoolean("match-rest", false);
            // The 'all' category matches everything, so its match-rest flag and materials are
            // discarded. Any other category either uses match-rest or should list materials, else
            // it warns.
            if (id.equals("all")) {
                hasAll = true;
                rest = false;
                patterns.clear();
            } else if (rest) {
                matchRest++;
            } else if (patterns.isEmpty()) {
                c.warn(path + ".materials", "no materials listed, so this category will always be empty");
            }
            result.add(new ConfigTypes.CategoryDef(id, name, icon, slot, List.copyOf(patterns), rest));
        }
        // Checked after the loop, so a missing 'all' and extra match-rest categories are reported
        // once each.
        if (!hasAll) c.error("categories.all", "the 'all' category is required");
        if (matchRest > 1) c.error("categories", "only one category may use match-rest: true");
        return result;
    }

    // ---------- discord.yml ----------

    private ConfigTypes.DiscordSettings discord(Section d) {
        // The webhook URL is only checked when delivery is enabled, so a disabled file may hold
        // any text there.
        boolean enabled = d.bool("enabled");
        String url = d.string("webhook-url").trim();
        if (enabled && !WEBHOOK.matcher(url).matches()) {
            d.error("webhook-url",
                    "must be a Discord webhook URL like https://discord.com/api/webhooks/<id>/<token>");
        }
        // Mirrors Discord's own limits, so a configuration that loads can also be
        // delivered rather than silently rejected by Discord at send time.
        String username = d.string("username");
        if (username.length() > 80) d.error("username", "Discord allows at most 80 characters");
        String avatar = d.string("avatar-url").trim();
        if (!avatar.isEmpty() && !avatar.startsWith("https://")) {
            d.error("avatar-url", "must start with https:// or be empty");
        }
        String title = d.string("embed.title");
        if (title.length() > 256) d.error("embed.title", "Discord allows at most 256 characters");
        String colorHex = d.color("embed.color");
        // The six hex digits become an RGB integer, e.g. #8BC48A gives 9159818.
        int color = HEX.matcher(colorHex).matches()
                ? Integer.parseInt(colorHex.substring(1), 16) : 0;

        List<ConfigTypes.FieldSpec> fields = new ArrayList<>();
        // The user list is used when set, otherwise the default one; a value that is not a list
        // yields null, which becomes an error and an empty list.
        List<?> rawFields = d.user.isSet("embed.fields")
                ? d.user.getList("embed.fields")
                : d.defaults.getList("embed.fields");
        if (rawFields == null) {
            d.error("embed.fields", "must be a list of fields with name and value");
            rawFields = List.of();
        }
        // Too many fields is an error, but each field is still checked so all problems are
        // reported.
        if (rawFields.size() > 25) d.error("embed.fields", "Discord allows at most 25 fields");
        for (int i = 0; i < rawFields.size(); i++) {
            // Paths are 1-based for the person reading the issues, so the first entry is
            // embed.fields[1].
            String path = "embed.fields[" + (i + 1) + "]";
            if (!(rawFields.get(i) instanceof Map<?, ?> map)) {
                d.error(path, "must have name and value");
                continue;
            }
            Object name = map.get("name");
            Object value = map.get("value");
            if (name == null || String.valueOf(name).isBlank()
                    || String.valueOf(name).length() > 256) {
                d.error(path + ".name", "required, at most 256 characters");
            }
            if (value == null || String.valueOf(value).isBlank()
                    || String.valueOf(value).length() > 1024) {
                d.error(path + ".value", "required, at most 1024 characters");
            }
            // Only a literal boolean true makes a field inline; the text 'true' or any other value
            // gives false.
            fields.add(new ConfigTypes.FieldSpec(String.valueOf(name), String.valueOf(value),
                    Boolean.TRUE.equals(map.get("inline"))));
        }

        String footer = d.string("embed.footer");
        if (footer.length() > 2048) d.error("embed.footer", "Discord allows at most 2048 characters");

        // delivery.timeout runs from 1 second to 1 minute, attempts from 1 to 50 and the retry
        // delay from 1 second to 1 hour.
        return new ConfigTypes.DiscordSettings(
                enabled, url, username, avatar,
                title, color, List.copyOf(fields), footer,
                d.bool("embed.timestamp"),
                d.duration("delivery.timeout", 1_000L, 60_000L),
                d.integer("delivery.max-attempts", 1, 50),
                d.duration("delivery.retry-delay", 1_000L, 60L * 60_000L));
    }

    /** Typed, path-based access to one file with user settings over defaults. */
    private final class Section {
        /**
         * File name written as the source of every issue this section records.
         */
        final String file;
        final YamlConfiguration user;
        /**
         * Defaults for this file, translated for localized files; also the source of the expected
         * key set for messages and the fallback categories.
         */
        final YamlConfiguration defaults;
        /**
         * Null for config.yml, which has no translated defaults.
         */
        final YamlConfiguration englishDefaults;
        final String language;
        /**
         * Issues for this file only; load() merges them into its own list before returning.
         */
        final List<ConfigTypes.Issue> issues = new ArrayList<>();

        Section(String file, YamlConfiguration user, YamlConfiguration defaults,
                YamlConfiguration englishDefaults, String language) {
            this.file = file;
            this.user = user;
            this.defaults = defaults;
            this.englishDefaults = englishDefaults;
            this.language = language;
        }

        void error(String path, String message) {
            issues.add(new ConfigTypes.Issue(true, file, path, message));
        }

        void warn(String path, String message) {
            issues.add(new ConfigTypes.Issue(false, file, path, message));
        }

        /**
         * Checks presence in either file without recording a warning or error, unlike raw().
         */
        boolean has(String path) {
            return user.isSet(path) || defaults.isSet(path);
        }

        /** User value, else default (with a warning), else a blocking issue. */
        Object raw(String path) {
            // A value counts as set only when the user file has it; each call that falls back to a
            // default adds its own warning.
            if (user.isSet(path)) {
                Object userValue = user.get(path);
                // For Turkish, a user value still equal to the English default
                // is replaced by the translated default; only changed user
                // values override it.
                if (englishDefaults != null && "tr".equals(language)
                        && englishDefaults.isSet(path)
                        && configurationValueEquals(userValue, englishDefaults.get(path))
                        && defaults.isSet(path)) {
                    return defaults.get(path);
                }
                return userValue;
            }
            if (defaults.isSet(path)) {
                warn(path, "missing, using default");
                return defaults.get(path);
            }
            // With neither value the path is an error, and null tells the typed readers to return
            // their fallback.
            error(path, "missing");
            return null;
        }

        String string(String path) {
            Object value = raw(path);
            if (value == null) return "";
            // Scalars such as numbers and booleans are accepted and turned into text, e.g. 5
            // becomes '5'.
            if (value instanceof ConfigurationSection || value instanceof List) {
                error(path, "must be a single text value");
                return "";
            }
            return String.valueOf(value);
        }

        /**
         * A plain scalar is wrapped as a one-line list; any null or nested entry rejects the whole
         * list with one error.
         */
        List<String> stringList(String path) {
            Object value = raw(path);
            if (value == null) return List.of();
            if (value instanceof List<?> list) {
                List<String> out = new ArrayList<>();
                for (Object o : list) {
                    if (o == null || o instanceof Map || o instanceof List) {
                        error(path, "every line must be plain text");
                        return List.of();
                    }
                    out.add(String.valueOf(o));
                }
                return List.copyOf(out);
            }
            if (value instanceof ConfigurationSection) {
                error(path, "must be a list of text lines");
                return List.of();
            }
            return List.of(String.valueOf(value));
        }

        boolean bool(String path) {
            Object value = raw(path);
            // Only a real YAML boolean counts; a quoted 'true' is text and is an error.
            if (value instanceof Boolean b) return b;
            if (value != null) error(path, "must be true or false");
            return false;
        }

        char character(String path) {
            String value = string(path);
            if (value.length() != 1) {
                error(path, "must be exactly one character");
                return '?';
            }
            return value.charAt(0);
        }

        /**
         * Integer and Long values are used directly; anything else is parsed as text, so a YAML
         * decimal such as 3.0 fails. The range is checked on the long before the cast, and every
         * failure returns min.
         */
        int integer(String path, int min, int max) {
            Object value = raw(path);
            if (value == null) return min;
            long n;
            try {
                n = value instanceof Integer || value instanceof Long
                        ? ((Number) value).longValue()
                        : Long.parseLong(String.valueOf(value).trim());
            } catch (NumberFormatException e) {
                error(path, "must be a whole number");
                return min;
            }
            if (n < min || n > max) {
                error(path, "must be between " + min + " and " + max);
                return min;
            }
            return (int) n;
        }

        /**
         * Parsing text accepts NaN and Infinity, which the isFinite check then rejects; every
         * failure returns min.
         */
        double decimal(String path, double min, double max) {
            Object value = raw(path);
            if (value == null) return min;
            double d;
            try {
                d = value instanceof Number num
                        ? num.doubleValue() : Double.parseDouble(String.valueOf(value).trim());
            } catch (NumberFormatException e) {
                error(path, "must be a number");
                return min;
            }
            if (!Double.isFinite(d) || d < min || d > max) {
                error(path, "must be between " + min + " and " + max);
                return min;
            }
            return d;
        }

        /**
         * Durations.parse signals bad text with a negative result; values are milliseconds and
         * every failure returns min.
         */
        long duration(String path, long min, long max) {
            String value = string(path);
            long millis = Durations.parse(value);
            if (millis < 0) {
                error(path, "'" + value + "' is not a duration like 30s, 10m, 12h or 2d");
                return min;
            }
            if (millis < min || millis > max) {
                error(path, "must be between " + Durations.format(min)
                        + " and " + Durations.format(max));
                return min;
            }
            return millis;
        }

        /** Plain money number -> minor units. */
        long money(String path, int scale) {
            // Converts by shifting the decimal point by scale. With scale 2, 1500 becomes 150000
            // and 2.50 becomes 250, while 2.505 leaves a fraction and is rejected rather than
            // rounded. Every failure returns 0.
            Object value = raw(path);
            if (value == null) return 0;
            BigDecimal amount;
            try {
                // Text and YAML doubles go through their string form, so 2.5 is read exactly as
                // written.
                amount = value instanceof Integer || value instanceof Long
                        ? BigDecimal.valueOf(((Number) value).longValue())
                        : new BigDecimal(String.valueOf(value).trim());
            } catch (NumberFormatException e) {
                error(path, "must be a plain number like 1500 or 2.50");
                return 0;
            }
            if (amount.signum() < 0) {
                error(path, "cannot be negative");
                return 0;
            }
            BigDecimal minor = amount.movePointRight(scale);
            // The cap of 10^15 minor units stays below Long.MAX_VALUE, so longValueExact below
            // cannot overflow.
            if (minor.compareTo(BigDecimal.valueOf(MoneyContext.HARD_CAP_MINOR)) > 0) {
                error(path, "is larger than Bloom supports");
                return 0;
            }
            if (minor.setScale(0, RoundingMode.DOWN).compareTo(minor) != 0) {
                error(path, "has more than " + scale + " decimal places (currency.decimal-places)");
                return 0;
            }
            return minor.longValueExact();
        }

        /** Percent with at most two decimals -> basis points, never rounded away. */
        int percent(String path, int maxBasisPoints) {
            Object value = raw(path);
            if (value == null) return 0;
            BigDecimal pct;
            try {
                pct = new BigDecimal(String.valueOf(value).trim());
            } catch (NumberFormatException e) {
                error(path, "must be a number like 5 or 2.5");
                return 0;
            }
            BigDecimal bp = pct.movePointRight(2);
            if (bp.setScale(0, RoundingMode.DOWN).compareTo(bp) != 0) {
                error(path, "at most 2 decimal places");
                return 0;
            }
            if (bp.signum() < 0 || bp.compareTo(BigDecimal.valueOf(maxBasisPoints)) > 0) {
                error(path, "must be between 0 and "
                        + BigDecimal.valueOf(maxBasisPoints, 2).stripTrailingZeros().toPlainString());
                return 0;
            }
            // The checked bounds keep the value within int range, so intValueExact cannot overflow
            // here.
            return bp.intValueExact();
        }

        /**
         * Trimmed and stored upper-case, e.g. '#8bc48a' becomes #8BC48A; a bad value errors and
         * falls back to #FFFFFF.
         */
        String color(String path) {
            String value = string(path).trim();
            if (!HEX.matcher(value).matches()) {
                error(path, "'" + value + "' must be a hex colour like \"#8BC48A\" (in quotes)");
                return "#FFFFFF";
            }
            return value.toUpperCase(Locale.ROOT);
        }

        /**
         * Upper-cased and stripped of a minecraft: prefix, so 'minecraft:diamond' is checked as
         * DIAMOND; unknown names error and fall back to STONE.
         */
        String material(String path) {
            String value = string(path).trim().toUpperCase(Locale.ROOT);
            if (value.startsWith("MINECRAFT:")) value = value.substring("MINECRAFT:".length());
            if (value.isEmpty() || !validators.isItemMaterial(value)) {
                error(path, "'" + value + "' is not an item on this server version");
                return "STONE";
            }
            return value;
        }

        /** "0-44" or "0,2,4-6" into a deduplicated, bounds-checked list in the given order. */
        List<Integer> slotList(String path, int size) {
            // Accepts a YAML list or comma-separated text. Example: '0,2,4-6' gives [0, 2, 4, 5,
            // 6], and '4-6,5' gives [4, 5, 6] because a repeat keeps its first place.
            Object value = raw(path);
            if (value == null) return List.of();
            List<Integer> out = new ArrayList<>();
            List<String> parts = new ArrayList<>();
            if (value instanceof List<?> list) {
                list.forEach(o -> parts.add(String.valueOf(o)));
            } else {
                parts.addAll(List.of(String.valueOf(value).split(",")));
            }
            Set<Integer> seen = new HashSet<>();
            for (String part : parts) {
                String p = part.trim();
                // Empty parts, such as one left by a trailing comma, are skipped.
                if (p.isEmpty()) continue;
                int from;
                int to;
                try {
                    // The first dash splits a range, so a negative number such as -1 has an empty
                    // start and is reported as malformed.
                    int dash = p.indexOf('-');
                    from = Integer.parseInt((dash < 0 ? p : p.substring(0, dash)).trim());
                    to = dash < 0 ? from : Integer.parseInt(p.substring(dash + 1).trim());
                } catch (NumberFormatException e) {
                    error(path, "'" + p + "' is not a slot or range like 0-44");
                    return List.of();
                }
                // Reversed ranges like 5-3 and slots outside 0 to size-1 reject the whole list,
                // not just the one part.
                if (from > to || from < 0 || to >= size) {
                    error(path, "'" + p + "' is outside slots 0-" + (size - 1));
                    return List.of();
                }
                for (int s = from; s <= to; s++) {
                    if (seen.add(s)) out.add(s);
                }
            }
            return List.copyOf(out);
        }
    }
}
