package dev.bloom.auction.config;

import dev.bloom.auction.item.ItemPolicy;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Changes the configuration files on request: colour themes and version
 * upgrades.
 *
 * <p>Where it can, a change edits the file's own text so comments and order
 * survive; each such edit is re-parsed and checked, and falls back to a full
 * save otherwise. Every result is loaded with the real loader from a staging
 * directory before anything is written; backups are taken before the first
 * file changes; the files are then moved in one at a time, atomically where
 * the filesystem allows, and if a move fails the files already moved are put
 * back.
 */
public final class ConfigMaintenance {

    /** The themes the command offers, in the order it shows them. */
    public static final List<String> PRESETS = List.of("bloom-pink");

    /** Settings a theme changes. */
    private static final List<String> THEME_COLOURS = List.of(
            "primary", "primary-dark", "text", "muted", "warm", "danger",
            "accent", "success");

    /**
     * Market buttons the version 2 layout removes.
     */
    private static final List<String> OBSOLETE_MARKET_BUTTONS = List.of(
            "category", "search", "sort", "quick-buy");
    /** Market buttons the rearranged layout keeps; only their slots move. */
    private static final List<String> KEPT_MARKET_BUTTONS = List.of(
            "previous", "next", "history", "collection", "my-listings");
    /** Older default {@code primary-dark} values. */
    private static final List<String> OLD_PRIMARY_DARK = List.of("#3F6B46", "#7A3B52");
    /** The old default {@code primary-dark} line, replaced whole when found. */
    private static final String OLD_PRIMARY_DARK_LINE =
            "  primary-dark: \"#7A3B52\"  # deep rose: titles on the light inventory background";
    /** Its replacement. */
    private static final String NEW_PRIMARY_DARK_LINE =
            "  primary-dark: \"#b97f91\"  # dusty rose: menu titles";
    /** Messages whose defaults changed; replaced only when still untouched. */
    private static final List<String> V3_MESSAGES =
            List.of("results.limit-reached", "sell.limit-full");
    /** The old limit comment, so the bundled text can replace it once. */
    private static final List<String> OLD_LIMIT_COMMENT = List.of(
            "  # Active listings per player. Players with bloomah.limit.<number> get",
            "  # that many instead; if several apply, the highest wins.",
            "  # bloomah.limit.unlimited removes the limit.");
    /** Materials added once to the deny list when upgrading from before version 4. */
    private static final List<String> V4_PROHIBITED = List.of("PLAYER_HEAD");
    /** The old deny-list comment, replaced once at that upgrade. */
    private static final List<String> V3_PROHIBITED_COMMENT = List.of(
            "  # Material names that can never be listed. * matches anything,",
            "  # e.g. \"*_SPAWN_EGG\".");

    /**
     * A {@code color:} line inside discord.yml's embed block. Group 1 is the
     * key with its spacing, group 2 the value as written, group 3 the rest.
     */
    private static final Pattern COLOR_LINE =
            Pattern.compile("^(\\s+color:\\s*)(\"[^\"]*\"|'[^']*'|[^#\\s]*)(.*)$");

    private final Path folder;
    private final Function<String, InputStream> resources;
    private final ConfigTypes.Validators validators;

    /**
     * Outcome. On success {@code backup} is the directory the replaced files
     * were copied into and {@code files} names the files written, which is
     * empty for an already-current config - {@link #changed()} says whether
     * a reload is needed. {@code issues} holds the loader's warnings on
     * success and its errors on failure.
     */
    public record Result(boolean ok, List<String> files, Path backup, int keptCustom,
                         List<ConfigTypes.Issue> issues, String problem,
                         List<String> notes) {
        /**
         * No files and no backup, so changed() is false and restore does nothing.
         */
        static Result unchanged(int kept, List<String> notes) {
            return new Result(true, List.of(), null, kept, List.of(), null, notes);
        }

        /**
         * A failure never carries a kept count or notes.
         */
        static Result failed(String problem, List<ConfigTypes.Issue> issues) {
            return new Result(false, List.of(), null, 0, issues, problem, List.of());
        }

        /** Whether any file was written and so a reload is needed. */
        public boolean changed() {
            // Empty also for a run that found only custom values to keep.
            return !files.isEmpty();
        }
    }

    public ConfigMaintenance(Path folder,
                             Function<String, InputStream> resources,
                             ConfigTypes.Validators validators) {
        this.folder = folder;
        this.resources = resources;
        this.validators = validators;
    }

    // --- Upgrade ------------------------------------------------------

    /** Upgrades the files to config version 5; see the class comment. */
    public Result upgrade() {
        try {
            String configText = read("config.yml");
            // Without config.yml there is nothing to upgrade and no file is created.
            if (configText == null) {
                return Result.unchanged(0, List.of());
            }
            // A file without config-version counts as version 1 and gets every upgrade step.
            int from = parse(configText).getInt("config-version", 1);
            if (from >= ConfigLoader.CONFIG_VERSION) {
                return Result.unchanged(0, List.of());
            }

            String menusText = read("menus.yml");
            String messagesText = read("messages.yml");
            // Originals are kept so only files whose text actually changed are written; a missing
            // file stays null and is never created.
            Map<String, String> original = new LinkedHashMap<>();
            original.put("config.yml", configText);
            original.put("menus.yml", menusText);
            original.put("messages.yml", messagesText);

            List<String> notes = new ArrayList<>();
            int kept = 0;

            // Version 1 files: missing defaults added, the market menu
            // rearranged and an untouched help message replaced.
            if (from < 2) {
                // The version 1 step saves config.yml whole, so its comments may move before the
                // later text edits run on the result.
                YamlConfiguration config = parse(configText);
                addMissing(config, resource("config.yml"), "");
                if (!"#EFA7BD".equalsIgnoreCase(config.getString("theme.primary", ""))) {
                    notes.add("To switch to the soft pink look, run"
                            + " /ahadmin theme apply bloom-pink.");
                }
                configText = config.saveToString();

                if (menusText != null) {
                    menusText = upgradeMenusToV2(parse(menusText), notes);
                }
                if (messagesText != null) {
                    YamlConfiguration messages = parse(messagesText);
                    replaceIfDefault(messages,
                            resource("defaults/v1/messages.yml"),
                            resource("messages.yml"), "help");
                    messagesText = messages.saveToString();
                }
            }

            // Only an old default primary-dark moves to the new one; an
            // admin's own colour is kept and named.
            YamlConfiguration bundledConfig = resource("config.yml");
            // Read from the text after the version 1 step, which may have added primary-dark from
            // the bundle.
            String dark = parse(configText).getString("theme.primary-dark");
            String newDark = bundledConfig.getString("theme.primary-dark");
            if (dark != null && OLD_PRIMARY_DARK.stream()
                    .anyMatch(dark::equalsIgnoreCase)) {
                // Replace the whole old line with its comment if it is still
                // there; otherwise only the value changes.
                String refreshed = replaceText(configText,
                        List.of(OLD_PRIMARY_DARK_LINE),
                        List.of(NEW_PRIMARY_DARK_LINE));
                // An unchanged result means the old default line is gone or was edited, so only
                // the value is set.
                configText = refreshed.equals(configText)
                        ? setScalar(configText, "theme.primary-dark", quote(newDark))
                        : refreshed;
                notes.add("config.yml: theme.primary-dark changed from the old "
                        + "default " + dark + " to " + newDark + ".");
            } else if (dark != null && !dark.equalsIgnoreCase(newDark)) {
                kept++;
                notes.add("config.yml: theme.primary-dark is your own colour ("
                        + dark + "), so it was kept. The new default is "
                        + newDark + ".");
            }

            // The old default-limit comment gives way to the bundled one.
            configText = replaceText(configText, OLD_LIMIT_COMMENT,
                    comment(bundledConfig, "listings.default-limit", "  "));

            // Only a message still holding the older default is replaced;
            // an edited one is the admin's and is kept.
            if (messagesText != null) {
                YamlConfiguration older = resource("defaults/v1/messages.yml");
                YamlConfiguration bundled = resource("messages.yml");
                for (String key : V3_MESSAGES) {
                    // Parsed again on each pass because the previous key may have changed the
                    // text.
                    String mine = parse(messagesText).getString(key);
                    // Absent or already current messages need nothing; only the older default is
                    // replaced, anything else is the admin's.
                    if (mine == null || mine.equals(bundled.getString(key))) {
                        continue;
                    }
                    if (mine.equals(older.getString(key))) {
                        messagesText = setScalar(messagesText, key,
                                quote(bundled.getString(key)));
                    } else {
                        kept++;
                        notes.add("messages.yml: " + key + " is your own text,"
                                + " so it was kept. It can now use {current}"
                                + " and {limit}.");
                    }
                }
            }

            // Materials the defaults gained are added once; an admin who
            // removes one again is not overruled by a later upgrade, because
            // the file is stamped past this version.
            if (from < 4) {
                // The comment is replaced before the materials are added, so the added line
                // follows the new comment.
                configText = replaceText(configText, V3_PROHIBITED_COMMENT,
                        comment(bundledConfig, "prohibited-items.materials", "  "));
                for (String material : V4_PROHIBITED) {
                    configText = addProhibitedOnce(configText, material, notes);
                }
            }

            // Lore entries the admin edited; they are kept and named once.
            Set<String> customListingLore = new LinkedHashSet<>();

            // Untouched listing tooltips move to the version 4 layout, then
            // to the current one.
            if (from < 4 && menusText != null) {
                // An entry still at a version 1 or 3 default moves to version 4 here, so the next
                // step sees it as a version 4 default and moves it on.
                LoreRefresh v4Lore = refreshListingLore(menusText,
                        resource("defaults/v4/menus.yml"),
                        List.of(resource("defaults/v3/menus.yml"),
                                resource("defaults/v1/menus.yml")),
                        customListingLore);
                menusText = v4Lore.text();
                customListingLore.addAll(v4Lore.customKeys());
                if (v4Lore.refreshed()) {
                    notes.add("menus.yml: listing tooltips now show a Bloom"
                            + " Auction House label, the item's own lore, then"
                            + " price (whole listing), seller, quantity, time"
                            + " left and what a click does.");
                }
            }

            if (from < 5 && menusText != null) {
                LoreRefresh v5Lore = refreshListingLore(menusText,
                        resource("menus.yml"),
                        List.of(resource("defaults/v4/menus.yml")),
                        customListingLore);
                menusText = v5Lore.text();
                customListingLore.addAll(v5Lore.customKeys());
                if (v5Lore.refreshed()) {
                    notes.add("menus.yml: listing tooltips now use the"
                            + " [Bloom Auction] header and clearer price and"
                            + " click lines.");
                }
            }

            // One note names what was kept instead of a note per entry.
            if (!customListingLore.isEmpty()) {
                kept += customListingLore.size();
                notes.add("menus.yml: your own listing-lore text was kept for "
                        + String.join(", ", customListingLore) + ". The new"
                        + " layout is in the bundled menus.yml if you want"
                        + " to compare.");
            }

            // Last: settings the new defaults introduce, then the stamp.
            configText = withMissing(configText, bundledConfig);
            // The stamp is set last, after withMissing, so it wins over any bundled config-version
            // that withMissing just added.
            configText = setScalar(configText, "config-version",
                    Integer.toString(ConfigLoader.CONFIG_VERSION));
            if (menusText != null) {
                menusText = withMissing(menusText, resource("menus.yml"));
            }
            if (messagesText != null) {
                messagesText = withMissing(messagesText, resource("messages.yml"));
            }

            Map<String, String> updated = new LinkedHashMap<>();
            updated.put("config.yml", configText);
            updated.put("menus.yml", menusText);
            updated.put("messages.yml", messagesText);
            Map<String, String> changes = new LinkedHashMap<>();
            updated.forEach((name, after) -> {
                // Null means the file does not exist and is skipped; text equal to the original is
                // not written.
                if (after != null && !after.equals(original.get(name))) {
                    changes.put(name, after);
                }
            });
            return commit("upgrade-v5", changes, kept, notes);
        } catch (IOException | InvalidConfigurationException e) {
            // A missing bundled file also lands here, since resource throws an IOException, so the
            // upgrade fails rather than running half.
            return Result.failed("could not read the configuration files: "
                    + e.getMessage(), List.of());
        }
    }

    private record LoreRefresh(String text, boolean refreshed,
                               List<String> customKeys) {
    }

    /**
     * Replaces each listing-lore entry that still equals one of the
     * {@code older} defaults with the {@code bundled} one, each on its own,
     * so an edited entry does not hold the untouched ones back. Entries that
     * match no shipped default are returned as custom. A list is patched in
     * the text where possible, otherwise the file is saved whole.
     */
    private LoreRefresh refreshListingLore(String menusText,
                                           YamlConfiguration bundled,
                                           List<YamlConfiguration> older,
                                           Set<String> alreadyCustom)
            throws InvalidConfigurationException {
        YamlConfiguration menus = parse(menusText);
        boolean refreshed = false;
        List<String> custom = new ArrayList<>();
        for (String name : ConfigLoader.LISTING_LORE) {
            if (alreadyCustom.contains(name)) {
                continue;
            }
            String key = "listing-lore." + name;
            // An unset entry is left unset, and one already equal to the bundle needs nothing.
            if (!menus.isSet(key) || same(menus.get(key), bundled.get(key))) {
                continue;
            }
            // isSet keeps an entry from matching a default that never had it.
            if (older.stream().anyMatch(o -> o.isSet(key)
                    && same(menus.get(key), o.get(key)))) {
                List<String> lines = bundled.getStringList(key);
                String edited = replaceList(menusText, key, lines);
                // A null means the list could not be patched in place, so this entry is set in
                // memory and the file saved whole.
                if (edited == null) {
                    YamlConfiguration whole = parse(menusText);
                    whole.set(key, lines);
                    edited = whole.saveToString();
                }
                menusText = edited;
                refreshed = true;
            } else {
                custom.add(name);
            }
        }
        return new LoreRefresh(menusText, refreshed, custom);
    }

    /**
     * Upgrades a version 1 menus.yml: drops the obsolete market buttons,
     * moves the kept ones to their new slots, removes the quick-buy settings
     * and replaces an untouched market tooltip.
     */
    private String upgradeMenusToV2(YamlConfiguration menus, List<String> notes)
            throws IOException, InvalidConfigurationException {
        YamlConfiguration menusNow = resource("menus.yml");
        ConfigurationSection buttons = menus.getConfigurationSection("market.buttons");
        // A file that already has the quick-buy-off button has the new layout.
        if (buttons != null && !buttons.contains("quick-buy-off")) {
            for (String name : OBSOLETE_MARKET_BUTTONS) {
                menus.set("market.buttons." + name, null);
            }
            // Only positions move, never meaning, so the action an admin
            // bound to a kept button is unchanged.
            for (String name : KEPT_MARKET_BUTTONS) {
                // A kept button the admin removed is not brought back; only an existing one gets
                // the bundled slot.
                if (menus.isConfigurationSection("market.buttons." + name)) {
                    menus.set("market.buttons." + name + ".slot",
                            menusNow.getInt("market.buttons." + name + ".slot"));
                }
            }
            notes.add("menus.yml: the market's bottom row was rearranged for"
                    + " the Quick Buy toggle and Browse options.");
        }

        // The quick-buy settings are removed in every version 1 file, whatever their layout.
        menus.set("quick-buy", null);
        menus.set("listing-lore.quick-buy", null);
        // The version 4 default, which the later lore steps carry on to the bundled one.
        replaceIfDefault(menus, resource("defaults/v1/menus.yml"),
                resource("defaults/v4/menus.yml"), "listing-lore.market");
        return menus.saveToString();
    }

    /**
     * Adds one material to the deny list unless an entry already matches it.
     *
     * <p>Edits only the single line that gains the entry where it can, so
     * the file around it is untouched; otherwise the file is saved whole.
     */
    private static String addProhibitedOnce(String text, String material,
                                            List<String> notes)
            throws InvalidConfigurationException {
        String path = "prohibited-items.materials";
        YamlConfiguration yaml = parse(text);
        // A missing or non-list deny setting is left exactly as it is.
        if (!yaml.isList(path)) {
            return text;
        }
        List<String> list = yaml.getStringList(path);
        for (String raw : list) {
            // Existing entries are matched as globs after trimming and upper-casing, so an entry
            // such as "*_head" already covers PLAYER_HEAD and nothing is added.
            if (ItemPolicy.glob(raw.trim().toUpperCase(Locale.ROOT))
                    .matcher(material).matches()) {
                return text;
            }
        }
        List<String> expected = new ArrayList<>(list);
        expected.add(material);
        // The note is added whether the line is edited in place or the file is saved whole, since
        // the material is added either way.
        notes.add("config.yml: " + material + " was added to"
                + " prohibited-items.materials. Delete that line to allow it"
                + " again; Bloom will not add it back.");
        String edited = appendListLine(text, "prohibited-items", "materials",
                material);
        if (edited != null) {
            try {
                YamlConfiguration check = parse(edited);
                // Appending one item must leave every key the same and make the list equal the old
                // one plus the material; anything else falls back to the full save.
                if (check.getStringList(path).equals(expected)
                        && check.getKeys(true).equals(yaml.getKeys(true))) {
                    return edited;
                }
            } catch (InvalidConfigurationException ignored) {
                // Fall back to the full save below.
            }
        }
        yaml.set(path, expected);
        return yaml.saveToString();
    }

    /**
     * Appends {@code - value} as the last item of {@code section: key:}, or
     * returns null when the place cannot be identified. The file's own line
     * endings are kept, so the inserted text is exactly one line.
     */
    private static String appendListLine(String text, String section, String key,
                                         String value) {
        String newline = text.contains("\r\n") ? "\r\n" : "\n";
        List<String> lines = new ArrayList<>(List.of(text.split("\r?\n", -1)));
        Pattern header = Pattern.compile(
                "^" + Pattern.quote(section) + ":\\s*(#.*)?$");
        Pattern keyLine = Pattern.compile(
                "^(\\s+)" + Pattern.quote(key) + ":\\s*(#.*)?$");
        Pattern item = Pattern.compile("^(\\s*)-\\s+\\S.*$");
        boolean inSection = false;
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            if (line.isBlank() || line.trim().startsWith("#")) {
                continue;
            }
            // Any column-0 line starts a new top-level block, so the key is searched only inside
            // the one named section.
            if (!Character.isWhitespace(line.charAt(0))) {
                inSection = header.matcher(line).matches();
                continue;
            }
            Matcher k = inSection ? keyLine.matcher(line) : null;
            if (k == null || !k.matches()) {
                continue;
            }
            int keyIndent = k.group(1).length();
            int last = -1;
            String itemIndent = null;
            for (int j = i + 1; j < lines.size(); j++) {
                String next = lines.get(j);
                if (next.isBlank() || next.trim().startsWith("#")) {
                    continue;
                }
                Matcher m = item.matcher(next);
                // Anything but an item at least as deep as the key ends the list.
                if (!m.matches() || m.group(1).length() < keyIndent) {
                    break;
                }
                last = j;
                itemIndent = m.group(1);
            }
            if (last < 0) {
                // An empty or non-block list is not edited in place.
                return null;
            }
            // The new item copies the indent of the last item, so it lines up with the list as
            // written.
            lines.add(last + 1, itemIndent + "- " + value);
            return String.join(newline, lines);
        }
        return null;
    }

    /**
     * Adds every bundled setting the text is missing, inserting each one
     * into the text with its comment so the file's own comments and order
     * stay. If any insertion cannot be made safely, the original text is
     * saved whole with all missing defaults added instead.
     */
    static String withMissing(String text, YamlConfiguration bundled)
            throws InvalidConfigurationException {
        YamlConfiguration yaml = parse(text);
        List<String> missing = new ArrayList<>();
        // Missing keys are collected once from the unedited text; section keys are skipped because
        // their leaves are added one by one.
        for (String key : bundled.getKeys(true)) {
            if (!bundled.isConfigurationSection(key) && !yaml.isSet(key)) {
                missing.add(key);
            }
        }
        String current = text;
        for (String key : missing) {
            String edited = insertSetting(current, key, bundled);
            if (edited == null) {
                // Full save of the original with every missing default;
                // the comments move.
                YamlConfiguration all = parse(text);
                addMissing(all, bundled, "");
                return all.saveToString();
            }
            current = edited;
        }
        return current;
    }

    /**
     * Inserts one bundled setting, with its comment, after the last line of
     * its existing parent block. Returns null when the setting is top-level,
     * not a scalar or string list, its parent cannot be found, or the result
     * does not parse to what adding it in memory would give.
     */
    private static String insertSetting(String text, String key,
                                        YamlConfiguration bundled)
            throws InvalidConfigurationException {
        String[] parts = key.split("\\.");
        // A top-level setting has no parent block to insert into, so it is left to the full save.
        if (parts.length < 2) {
            return null;
        }
        List<String> value = yamlValue(bundled.get(key));
        // Maps and mixed or empty lists cannot be written as single lines here.
        if (value == null) {
            return null;
        }
        String newline = text.contains("\r\n") ? "\r\n" : "\n";
        List<String> lines = new ArrayList<>(List.of(text.split("\r?\n", -1)));
        int[] parent = block(lines, Arrays.copyOf(parts, parts.length - 1));
        if (parent == null) {
            return null;
        }
        // The indent comes from the block's first setting; a block holding
        // a list, or nothing deeper than its header, is refused.
        int last = -1;
        String indent = null;
        boolean mapping = true;
        for (int i = parent[0] + 1; i < parent[1]; i++) {
            String line = lines.get(i);
            if (isBlankOrComment(line)) {
                continue;
            }
            last = i;
            if (indent == null) {
                indent = line.substring(0, indent(line));
                mapping = !line.trim().startsWith("-");
            }
        }
        if (last < 0 || !mapping
                || indent.length() <= indent(lines.get(parent[0]))) {
            return null;
        }
        List<String> inserted = new ArrayList<>(comment(bundled, key, indent));
        if (value.size() == 1) {
            inserted.add(indent + parts[parts.length - 1] + ": " + value.get(0));
        } else {
            inserted.add(indent + parts[parts.length - 1] + ":");
            // Item 0 is the null list marker from yamlValue and is skipped; items are written two
            // spaces deeper than the key.
            for (String item : value.subList(1, value.size())) {
                inserted.add(indent + "  - " + item);
            }
        }
        // Inserted after the block's last setting, so comments and blank lines trailing the block
        // end up below the new lines.
        lines.addAll(last + 1, inserted);
        String edited = String.join(newline, lines);
        YamlConfiguration expected = parse(text);
        // The reference is the original text with the one setting added in memory; the text edit
        // is kept only if it yields exactly those keys and the bundled value.
        add(expected, bundled, key);
        try {
            YamlConfiguration check = parse(edited);
            return check.getKeys(true).equals(expected.getKeys(true))
                            && same(check.get(key), bundled.get(key))
                    ? edited : null;
        } catch (InvalidConfigurationException notSafe) {
            return null;
        }
    }

    /**
     * Replaces one block-style list in the file's own text, the same way
     * {@link #setScalar} replaces one value. The file's line endings and the
     * list's indent are kept, and the result is parsed and checked before it
     * is used; on any surprise this returns null and the caller saves the
     * file whole.
     */
    static String replaceList(String text, String key, List<String> items)
            throws InvalidConfigurationException {
        String newline = text.contains("\r\n") ? "\r\n" : "\n";
        List<String> lines = new ArrayList<>(List.of(text.split("\r?\n", -1)));
        int[] range = block(lines, key.split("\\."));
        // An empty list has no block items to write, so it is left to the full save.
        if (range == null || items.isEmpty()) {
            return null;
        }
        int first = -1;
        int last = -1;
        for (int i = range[0] + 1; i < range[1]; i++) {
            String line = lines.get(i);
            if (isBlankOrComment(line)) {
                continue;
            }
            // Only block-style lists are replaced in place.
            if (!line.trim().startsWith("- ") && !line.trim().equals("-")) {
                // A nested mapping, a flow list or text on the header line below the key is not a
                // block list; refusing it sends the caller to a full save.
                return null;
            }
            if (first < 0) {
                first = i;
            }
            last = i;
        }
        if (first < 0) {
            return null;
        }
        String indent = lines.get(first).substring(0, indent(lines.get(first)));
        List<String> replacement = new ArrayList<>();
        for (String item : items) {
            // Every item is written double-quoted, whatever quoting the file used before.
            replacement.add(indent + "- " + quote(item));
        }
        lines.subList(first, last + 1).clear();
        lines.addAll(first, replacement);
        String edited = String.join(newline, lines);
        YamlConfiguration expected = parse(text);
        expected.set(key, items);
        try {
            YamlConfiguration reread = parse(edited);
            return reread.getKeys(true).equals(expected.getKeys(true))
                            && same(reread.get(key), items)
                    ? edited : null;
        } catch (InvalidConfigurationException notSafe) {
            return null;
        }
    }

    /**
     * Finds the lines of a dotted path: the index of its header line and the
     * end (exclusive) of the lines below it, or null if it is not found.
     */
    private static int[] block(List<String> lines, String[] path) {
        int start = 0;
        int end = lines.size();
        int parentIndent = -1;
        int found = -1;
        for (String part : path) {
            Pattern header = Pattern.compile("^(\\s*)" + Pattern.quote(part) + ":\\s*(#.*)?$");
            found = -1;
            // Only headers at the indent of the first setting in the range count.
            int childIndent = -1;
            for (int i = start; i < end; i++) {
                String line = lines.get(i);
                if (isBlankOrComment(line)) {
                    // The first non-note line in the range fixes the child indent; a header is
                    // only recognised at that indent, so a same-named key nested deeper is never
                    // mistaken for it.
                    continue;
                }
                int indent = indent(line);
                if (childIndent < 0) {
                    childIndent = indent;
                }
                if (indent == childIndent && header.matcher(line).matches()) {
                    found = i;
                    break;
                }
            }
            // A first line no deeper than the parent header means the parent has no children, so
            // the path cannot continue.
            if (found < 0 || childIndent <= parentIndent) {
                return null;
            }
            parentIndent = childIndent;
            start = found + 1;
            // The block runs while lines are notes, deeper, or list items at
            // the header's own indent.
            int stop = start;
            // List items may sit at their key's own indent in YAML, so such lines still belong to
            // the block rather than ending it.
            while (stop < end && (isBlankOrComment(lines.get(stop))
                    || indent(lines.get(stop)) > parentIndent
                    || lines.get(stop).trim().startsWith("- ")
                            && indent(lines.get(stop)) == parentIndent)) {
                stop++;
            }
            end = stop;
        }
        return found < 0 ? null : new int[]{found, end};
    }

    /** A blank or comment-only line. */
    private static boolean isBlankOrComment(String line) {
        // Both the block walks and the insertions skip these lines.
        return line.isBlank() || line.trim().startsWith("#");
    }

    private static int indent(String line) {
        // Counts leading whitespace characters, so a tab counts as one.
        return line.length() - line.stripLeading().length();
    }

    /**
     * The value as YAML text: one entry for a scalar, or a null first entry
     * followed by the quoted items for a list of strings. Null for anything
     * else.
     */
    private static List<String> yamlValue(Object value) {
        if (value instanceof String s) {
            return List.of(quote(s));
        }
        if (value instanceof Number || value instanceof Boolean) {
            return List.of(String.valueOf(value));
        }
        // An empty list gives null because it has no block items to write; a one-item list gives a
        // size of 2, which keeps it apart from a scalar.
        if (value instanceof List<?> list && !list.isEmpty()
                && list.stream().allMatch(o -> o instanceof String)) {
            List<String> out = new ArrayList<>();
            // The null first entry marks a list, so insertSetting can tell a one-item list from a
            // scalar.
            out.add(null);
            list.forEach(o -> out.add(quote((String) o)));
            return out;
        }
        return null;
    }

    // --- Colour preset ------------------------------------------------

    /**
     * Applies a theme: sets the theme colours in config.yml, moves untouched
     * menu and message defaults to the current ones, and sets the embed
     * colour in discord.yml.
     */
    public Result applyTheme(String preset) {
        if (!PRESETS.contains(preset)) {
            return Result.failed("unknown theme '" + preset
                    + "'. Available: " + String.join(", ", PRESETS), List.of());
        }
        try {
            Map<String, String> changes = new LinkedHashMap<>();
            List<String> notes = new ArrayList<>();
            int kept = 0;

            YamlConfiguration config = file("config.yml");
            if (config != null) {
                YamlConfiguration bundled = resource("config.yml");
                String before = config.saveToString();
                // Theme colours are set to the bundled values even when the admin changed them.
                for (String key : THEME_COLOURS) {
                    config.set("theme." + key, bundled.getString("theme." + key));
                }
                // Adds any other theme settings the file lacks.
                addMissing(config, bundled, "theme.");
                // Compared with the text before, so a theme that is already applied queues no
                // write.
                if (!config.saveToString().equals(before)) {
                    changes.put("config.yml", config.saveToString());
                }
            }

            for (String name : List.of("menus.yml", "messages.yml")) {
                YamlConfiguration user = file(name);
                if (user == null) {
                    continue;
                }
                String before = user.saveToString();
                // Only values still at the version 1 default move; the rest are counted as kept.
                kept += mergeDefaults(user,
                        resource("defaults/v1/" + name), resource(name));
                if (!user.saveToString().equals(before)) {
                    changes.put(name, user.saveToString());
                }
            }

            applyEmbedColour(changes, notes);

            return commit("theme-" + preset, changes, kept, notes);
        } catch (IOException | InvalidConfigurationException e) {
            return Result.failed("could not read the configuration files: "
                    + e.getMessage(), List.of());
        }
    }

    /** Undoes a run's file changes from the backup it left behind. */
    public void restore(Result result) throws IOException {
        // Unchanged and failed results carry no backup, so there is nothing to undo.
        if (result.backup() == null) {
            return;
        }
        // Only the files this run wrote are restored; others in the backup folder are ignored.
        for (String name : result.files()) {
            Path saved = result.backup().resolve(name);
            if (Files.exists(saved)) {
                Files.copy(saved, folder.resolve(name),
                        StandardCopyOption.REPLACE_EXISTING);
            } else {
                Files.deleteIfExists(folder.resolve(name));
            }
        }
    }

    /**
     * Queues discord.yml with its embed colour set to the bundled one, edited
     * in place; if the colour line cannot be found, a note asks the admin to
     * set it by hand.
     */
    private void applyEmbedColour(Map<String, String> changes, List<String> notes)
            throws IOException, InvalidConfigurationException {
        Path discord = folder.resolve("discord.yml");
        if (!Files.exists(discord)) {
            return;
        }
        String color = resource("discord.yml").getString("embed.color");
        String text = Files.readString(discord, StandardCharsets.UTF_8);
        String edited = setEmbedColor(text, color);
        // Null means no color: line under embed:, so the file is not queued and the admin is told.
        if (edited == null) {
            notes.add("discord.yml: embed.color could not be found, so it"
                    + " was left as it is. Set it to \"" + color + "\" by hand.");
        } else if (!edited.equals(text)) {
            changes.put("discord.yml", edited);
        }
    }

    /**
     * Replaces one scalar in the text, keeping its trailing comment. If the
     * line cannot be edited safely, the file is saved whole instead.
     */
    static String setScalar(String text, String path, String yamlValue)
            throws InvalidConfigurationException {
        String edited = editLine(text, path, yamlValue);
        // The edit is used only if it parses to the same keys and value as
        // setting the value in memory would.
        YamlConfiguration expected = parse(text);
        // Parsing "v: " plus the YAML text gives the typed value the loader will see, e.g. "5"
        // becomes the integer 5 and "\"5\"" the string "5".
        Object value = parse("v: " + yamlValue).get("v");
        expected.set(path, value);
        if (edited != null) {
            try {
                YamlConfiguration check = parse(edited);
                if (check.getKeys(true).equals(expected.getKeys(true))
                        && String.valueOf(check.get(path)).equals(String.valueOf(value))) {
                    return edited;
                }
            } catch (InvalidConfigurationException ignored) {
                // Fall back to the full save below.
            }
        }
        // The fallback writes the whole file, so its layout may change; callers still get the
        // requested value.
        return expected.saveToString();
    }

    /**
     * Edits the value on one line, or returns null when the line cannot be
     * found or judged. A top-level key matches only at column 0; a key one
     * level down matches only at the indent of the first setting under its
     * heading.
     */
    private static String editLine(String text, String path, String yamlValue) {
        String[] parts = path.split("\\.");
        // Deeper paths are refused so setScalar saves the file whole.
        if (parts.length > 2) {
            // Only top-level and one-level keys are edited in place.
            return null;
        }
        // One CRLF anywhere makes the whole rejoined file use CRLF; a file mixing endings comes
        // back uniform.
        String newline = text.contains("\r\n") ? "\r\n" : "\n";
        // The -1 limit keeps the trailing empty string, so a file ending in a newline still ends
        // in one after the join: "a: 1\n" splits to ["a: 1", ""] and joins back to "a: 1\n".
        String[] lines = text.split("\r?\n", -1);
        Pattern header = parts.length == 2
                ? Pattern.compile("^" + Pattern.quote(parts[0]) + ":\\s*(#.*)?$") : null;
        // Group 1 is the key with its spacing, group 2 the old value (a double-quoted string with
        // backslash escapes, a single-quoted string with doubled quotes, or a plain value that
        // does not open with a YAML indicator such as |, >, &, *, [ or {), group 3 the trailing
        // spaces and comment. The plain value is matched lazily so a trailing comment goes to
        // group 3 and survives the edit.
        Pattern keyLine = Pattern.compile("^(" + (parts.length == 2 ? "\\s+" : "")
                + Pattern.quote(parts[parts.length - 1])
                + ":[ \\t]*)(\"(?:[^\"\\\\]|\\\\.)*\"|'(?:[^']|'')*'"
                + "|[^\\s#|>&*!%@`'\"\\[{][^#]*?)([ \\t]*(?:#.*)?)$");
        boolean inSection = parts.length == 1;
        String childIndent = null;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            String trimmed = line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                continue;
            }
            // Only column-0 lines open or close a section.
            boolean topLevel = !Character.isWhitespace(line.charAt(0));
            if (parts.length == 2) {
                if (topLevel) {
                    // Each new top-level key resets the child indent, so the indent of an earlier
                    // section is never reused.
                    inSection = header.matcher(line).matches();
                    childIndent = null;
                    continue;
                }
                if (!inSection) {
                    continue;
                }
                // Only keys at the indent of the first setting under the
                // heading count.
                String indent = line.substring(0, line.length() - line.stripLeading().length());
                // The first indented line under the heading fixes the child indent; deeper lines
                // are skipped.
                if (childIndent == null) {
                    childIndent = indent;
                }
                if (!indent.equals(childIndent)) {
                    continue;
                }
            } else if (!topLevel) {
                continue;
            }
            Matcher m = keyLine.matcher(line);
            if (!m.matches()) {
                continue;
            }
            // A value continuing on deeper lines is not a one-line scalar.
            int indent = line.length() - line.stripLeading().length();
            int j = i + 1;
            while (j < lines.length) {
                String next = lines[j];
                if (next.isBlank()) {
                    j++;
                    continue;
                }
                if (next.length() - next.stripLeading().length() > indent) {
                    return null;
                }
                break;
            }
            lines[i] = m.group(1) + yamlValue + m.group(3);
            return String.join(newline, lines);
        }
        return null;
    }

    /**
     * Replaces a run of whole lines in the text, using the file's own line
     * ending. The text is returned unchanged when the run is not found.
     */
    private static String replaceText(String text, List<String> oldLines,
                                      List<String> newLines) {
        // The bundled comment can be empty; returning early keeps an old comment rather than
        // deleting it with nothing in its place.
        if (newLines.isEmpty()) {
            // Nothing to replace with.
            return text;
        }
        String newline = text.contains("\r\n") ? "\r\n" : "\n";
        // The run must end in a line break, so the last old line matches only as a whole line, not
        // as the start of a longer one. Every occurrence is replaced.
        String from = String.join(newline, oldLines) + newline;
        return text.contains(from)
                ? text.replace(from, String.join(newline, newLines) + newline)
                : text;
    }

    /** The bundled comment lines for a path, as indented {@code #} lines. */
    private static List<String> comment(YamlConfiguration bundled, String path,
                                        String indent) {
        List<String> lines = new ArrayList<>();
        for (String c : bundled.getComments(path)) {
            // An empty or null comment line becomes a bare "#" so blank comment lines survive.
            lines.add(indent + (c == null || c.isEmpty() ? "#" : "# " + c));
        }
        return lines;
    }

    private static String quote(String value) {
        // Backslashes are escaped before quotes so the escapes added for quotes are not doubled.
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /**
     * Sets the {@code color:} line inside the top-level {@code embed:} block
     * to the given colour, keeping the line's spacing and trailing comment.
     *
     * @return the edited text, or null when no such line was found
     */
    static String setEmbedColor(String text, String color) {
        String newline = text.contains("\r\n") ? "\r\n" : "\n";
        String[] lines = text.split("\r?\n", -1);
        boolean inEmbed = false;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            String trimmed = line.trim();
            // Only a top-level key opens or closes a block.
            if (line.isEmpty() || Character.isWhitespace(line.charAt(0)) || trimmed.startsWith("#")) {
                if (!inEmbed) {
                    continue;
                }
                // COLOR_LINE needs leading whitespace, so only an indented color: line under
                // embed: matches; the first one found is edited.
                Matcher m = COLOR_LINE.matcher(line);
                if (!m.matches()) {
                    continue;
                }
                // The colour is inserted in double quotes without escaping.
                lines[i] = m.group(1) + "\"" + color + "\"" + m.group(3);
                return String.join(newline, lines);
            }
            inEmbed = trimmed.equals("embed:") || trimmed.startsWith("embed: #");
        }
        return null;
    }

    /**
     * Fills the gaps in a user's file from {@code current}. A value still
     * equal to the {@code older} default moves to the current default;
     * any other differing value is kept.
     *
     * @return how many differing values were kept
     */
    static int mergeDefaults(YamlConfiguration user, YamlConfiguration older,
                             YamlConfiguration current) {
        int kept = 0;
        for (String key : current.getKeys(true)) {
            if (current.isConfigurationSection(key)) {
                continue;
            }
            Object now = current.get(key);
            if (!user.isSet(key)) {
                add(user, current, key);
                continue;
            }
            Object mine = user.get(key);
            // A user section where the bundle has a scalar is left alone and not counted as kept.
            if (mine instanceof ConfigurationSection || same(mine, now)) {
                continue;
            }
            // older may be null; a key that is a section in the older default is never treated as
            // an old scalar value.
            Object old = older == null ? null : older.get(key);
            if (old != null && !(old instanceof ConfigurationSection) && same(mine, old)) {
                user.set(key, now);
            } else {
                kept++;
            }
        }
        return kept;
    }

    /** Replaces a value only if it still equals the older default. */
    private static void replaceIfDefault(YamlConfiguration user, YamlConfiguration older,
                                         YamlConfiguration current, String key) {
        if (user.isSet(key) && older.isSet(key) && same(user.get(key), older.get(key))) {
            user.set(key, current.get(key));
        }
    }

    /** Adds every default under {@code prefix}; never overwrites a value. */
    private static void addMissing(YamlConfiguration user, YamlConfiguration bundled,
                                   String prefix) {
        for (String key : bundled.getKeys(true)) {
            if (key.startsWith(prefix) && !bundled.isConfigurationSection(key)
                    && !user.isSet(key)) {
                add(user, bundled, key);
            }
        }
    }

    /** Sets one value with its intermediate sections and comments. */
    private static void add(YamlConfiguration user, YamlConfiguration bundled, String key) {
        // Paths that did not exist before the set are recorded so bundled comments are copied only
        // onto sections and keys this call creates, never over comments the admin already has.
        List<String> created = new ArrayList<>();
        String path = "";
        for (String part : key.split("\\.")) {
            path = path.isEmpty() ? part : path + "." + part;
            if (!user.contains(path)) {
                created.add(path);
            }
        }
        user.set(key, bundled.get(key));
        for (String p : created) {
            List<String> comments = bundled.getComments(p);
            if (!comments.isEmpty()) {
                user.setComments(p, comments);
            }
        }
    }

    private static boolean same(Object a, Object b) {
        // Lists match item by item on their string form; a list never matches a non-list. Scalars
        // also compare as strings, so 5 and "5" are the same.
        if (a instanceof List<?> x && b instanceof List<?> y) {
            if (x.size() != y.size()) {
                return false;
            }
            for (int i = 0; i < x.size(); i++) {
                if (!String.valueOf(x.get(i)).equals(String.valueOf(y.get(i)))) {
                    return false;
                }
            }
            return true;
        }
        if (a instanceof List<?> || b instanceof List<?>) {
            return false;
        }
        return String.valueOf(a).equals(String.valueOf(b));
    }

    // --- Commit -------------------------------------------------------

    private Result commit(String label, Map<String, String> changes, int kept,
                          List<String> notes) throws IOException {
        // No changes means no staging, backup or writes; notes and the kept count are still
        // returned.
        if (changes.isEmpty()) {
            return Result.unchanged(kept, notes);
        }
        cleanOldStaging();

        // Staging lives inside the config folder so each later move is a rename on the same
        // filesystem, which is what lets ATOMIC_MOVE succeed.
        Path staging = Files.createTempDirectory(folder, ".staging-");
        try {
            // Every config file goes into staging, changed or not, so the loader checks the
            // complete set exactly as it would read it after the moves.
            for (String name : ConfigLoader.FILES) {
                Path target = staging.resolve(name);
                if (changes.containsKey(name)) {
                    Files.writeString(target, changes.get(name), StandardCharsets.UTF_8);
                } else if (Files.exists(folder.resolve(name))) {
                    Files.copy(folder.resolve(name), target);
                }
            }
            // The real loader runs on staging; its errors cancel the run before any file in the
            // folder is touched.
            ConfigLoader.Result check = new ConfigLoader(staging, resources, validators).load(null);
            if (!check.ok()) {
                return Result.failed("the changed files would not be valid, so nothing"
                        + " was changed", check.errors());
            }

            // Backups are taken only after validation passes, so a rejected change leaves no
            // backup directory behind.
            Path backup = backupDir(label);
            for (String name : changes.keySet()) {
                if (Files.exists(folder.resolve(name))) {
                    Files.copy(folder.resolve(name), backup.resolve(name));
                }
            }
            List<String> written = new ArrayList<>();
            try {
                for (String name : changes.keySet()) {
                    move(staging.resolve(name), folder.resolve(name));
                    written.add(name);
                }
            } catch (IOException e) {
                // Only files actually replaced are put back; the rest are
                // already as they were.
                restore(new Result(true, written, backup, kept, List.of(), null, List.of()));
                // The failing file is the one after those already written: with 3 changes and a
                // failure on the second move this reads "2 of 3".
                return Result.failed("could not write " + (written.size() + 1) + " of "
                                + changes.size() + " files (" + e.getMessage()
                                + "); the files already written were put back",
                        List.of());
            }
            // The loader's warnings on the staged files are passed on so the admin sees them with
            // the result.
            return new Result(true, List.copyOf(written), backup, kept, check.warnings(),
                    null, notes);
        } finally {
            // Runs on every exit, including a failed validation, so staging never outlives the
            // call unless deletion itself fails; cleanOldStaging catches those leftovers next
            // time.
            deleteTree(staging);
        }
    }

    private Path backupDir(String label) throws IOException {
        Path root = folder.resolve("backups");
        String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
        // The label names the run, e.g. "upgrade-v5" or "theme-bloom-pink".
        Path dir = root.resolve("config-" + stamp + "-" + label);
        // Two runs in the same second must not share one backup.
        int n = 1;
        // Backups are stamped to the second; a second run in that second gets "-1", then "-2", and
        // so on.
        while (Files.exists(dir)) {
            dir = root.resolve("config-" + stamp + "-" + label + "-" + n++);
        }
        Files.createDirectories(dir);
        return dir;
    }

    private static void move(Path from, Path to) throws IOException {
        try {
            // The staged file replaces the current one; ATOMIC_MOVE makes that a single rename where
            // the filesystem supports it.
            Files.move(from, to, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            // Loses atomicity on this filesystem, not the earlier checks.
            Files.move(from, to, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Deletes staging directories an earlier run left behind. */
    private void cleanOldStaging() {
        try (Stream<Path> files = Files.list(folder)) {
            // Only entries named like the temp directories this class creates are deleted.
            files.filter(p -> p.getFileName().toString().startsWith(".staging-"))
                    .forEach(ConfigMaintenance::deleteTree);
        } catch (IOException ignored) {
            // Housekeeping only.
        }
    }

    private static void deleteTree(Path dir) {
        if (!Files.exists(dir)) {
            return;
        }
        try (Stream<Path> walk = Files.walk(dir)) {
            // Reverse order visits children before their directory, so each directory is empty
            // when it is deleted.
            walk.sorted(Comparator.reverseOrder()).forEach(p -> {
                try {
                    Files.deleteIfExists(p);
                } catch (IOException ignored) {
                    // Housekeeping only.
                }
            });
        } catch (IOException ignored) {
            // Housekeeping only.
        }
    }

    // --- I/O ----------------------------------------------------------

    private String read(String name) throws IOException {
        Path path = folder.resolve(name);
        return Files.exists(path) ? Files.readString(path, StandardCharsets.UTF_8) : null;
    }

    /**
     * Throws on text that is not valid YAML; the text edits above rely on this to reject a bad
     * result.
     */
    private static YamlConfiguration parse(String text) throws InvalidConfigurationException {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.loadFromString(text);
        return yaml;
    }

    private YamlConfiguration file(String name) throws IOException, InvalidConfigurationException {
        Path path = folder.resolve(name);
        // An absent file is returned as null, so applyTheme skips it instead of creating it.
        if (!Files.exists(path)) {
            return null;
        }
        YamlConfiguration yaml = new YamlConfiguration();
        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            yaml.load(reader);
        }
        return yaml;
    }

    private YamlConfiguration resource(String name) throws IOException,
            InvalidConfigurationException {
        try (InputStream in = resources.apply(name)) {
            // A missing bundled resource is an IOException, which the public methods report as a
            // failure.
            if (in == null) {
                throw new IOException("bundled file " + name + " is missing from the plugin jar");
            }
            YamlConfiguration yaml = new YamlConfiguration();
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                yaml.load(reader);
            }
            return yaml;
        }
    }
}
