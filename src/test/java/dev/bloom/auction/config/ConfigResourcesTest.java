/*
 * Writes the bundled resources into a per-test temp folder and checks them through ConfigLoader
 * and ConfigMaintenance. Resources come from the test classpath, and material and sound names are
 * validated against Bukkit's Material and the sound registry. edit changes files by literal
 * replacement and first asserts the old text is present, so a change in the bundled wording fails
 * the test instead of silently editing nothing. The upgrade tests seed older files from
 * defaults/v1 or defaults/v4 and check which values are replaced with bundled ones and which
 * custom ones survive.
 */
package dev.bloom.auction.config;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Function;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The bundled resource files through ConfigLoader and ConfigMaintenance. */
class ConfigResourcesTest {
    /**
     * Maps a resource name to a classpath stream, or null if absent. The loader, maintenance and
     * the jar helper all use it.
     */
    static final Function<String, InputStream> JAR =
            name -> ConfigResourcesTest.class.getClassLoader().getResourceAsStream(name);
    /**
     * Item names must resolve to a Material that is an item and not air. Sound keys must parse as
     * a NamespacedKey and exist in Registry.SOUNDS, so bad keys give null and fail.
     */
    static final ConfigTypes.Validators SERVER = new ConfigTypes.Validators() {
        public boolean isItemMaterial(String name) {
            Material m = Material.matchMaterial(name);
            return m != null && m.isItem() && !m.isAir();
        }

        public boolean soundExists(String key) {
            NamespacedKey k = NamespacedKey.fromString(key);
            return k != null && Registry.SOUNDS.get(k) != null;
        }
    };

    /**
     * A new empty folder per test, so no edit leaks into another test.
     */
    @TempDir Path dir;

    ConfigLoader.Result fresh() throws Exception {
        // saveDefaults copies the bundled files into dir before the folder is loaded.
        new ConfigLoader(dir, JAR, SERVER).saveDefaults();
        return load();
    }

    ConfigLoader.Result load() {
        return new ConfigLoader(dir, JAR, SERVER).load(null);
    }

    void edit(String file, String from, String to) throws Exception {
        String text = Files.readString(dir.resolve(file));
        assertTrue(text.contains(from), from);
        Files.writeString(dir.resolve(file), text.replace(from, to));
    }

    static YamlConfiguration yaml(String text) throws Exception {
        YamlConfiguration y = new YamlConfiguration();
        y.loadFromString(text);
        return y;
    }

    YamlConfiguration file(String name) throws Exception {
        return yaml(Files.readString(dir.resolve(name)));
    }

    static YamlConfiguration jar(String name) throws Exception {
        try (InputStream in = JAR.apply(name)) {
            return yaml(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
        }
    }

    @Test
    void freshFolderLoadsWithoutIssues() throws Exception {
        ConfigLoader.Result r = fresh();
        assertTrue(r.ok(), r.issues().toString());
        assertEquals(List.of(), r.issues());
        assertEquals("#B97F91", r.config().theme().primaryDark());
        // These are the bundled defaults, so a fresh folder yields them with no issues.
        assertEquals(List.of("*_SPAWN_EGG", "PLAYER_HEAD"), r.config().settings().prohibitedPatterns());
    }

    @Test
    void badValueRefusesWhileMissingKeyWarns() throws Exception {
        fresh();
        // A missing key only warns and falls back to its default, so ok() stays true. A min-price
        // of 0 is an error that makes ok() false.
        edit("config.yml", "  max-length: 64\n", "");
        ConfigLoader.Result r = load();
        assertTrue(r.ok());
        assertEquals("[WARNING config.yml \u2192 search.max-length: missing, using default]",
                r.issues().toString());
        edit("config.yml", "min-price: 1\n", "min-price: 0\n");
        r = load();
        assertFalse(r.ok());
        assertEquals("[ERROR config.yml \u2192 listings.min-price: must be greater than 0]",
                r.errors().toString());
    }

    @Test
    void upgradesVersion1() throws Exception {
        // Writes an old config with no config-version key, plus the v1 menus and messages from the
        // bundled defaults.
        Files.writeString(dir.resolve("config.yml"), "theme:\n  primary: \"#8BC48A\"\n"
                + "  primary-dark: \"#3F6B46\"\nlistings:\n  default-limit: 7\n"
                + "prohibited-items:\n  materials:\n    - BEDROCK\n");
        for (String f : List.of("menus.yml", "messages.yml")) {
            try (InputStream in = JAR.apply("defaults/v1/" + f)) {
                Files.copy(in, dir.resolve(f));
            }
        }
        // Upgrade reports the changed files, backs up the originals, and notes the theme command.
        // No value counts as kept custom.
        ConfigMaintenance.Result r = new ConfigMaintenance(dir, JAR, SERVER).upgrade();
        assertTrue(r.ok(), r.problem() + r.issues());
        assertEquals(List.of("config.yml", "menus.yml", "messages.yml"), r.files());
        assertTrue(Files.exists(r.backup().resolve("menus.yml")));
        assertTrue(r.notes().stream().anyMatch(n -> n.contains("theme apply bloom-pink")));
        assertEquals(0, r.keptCustom(), r.notes().toString());
        YamlConfiguration config = file("config.yml");
        // The result is version 5. The custom default-limit 7 stays, the old primary-dark is
        // replaced with the current default, and PLAYER_HEAD is added after BEDROCK.
        assertEquals(5, config.getInt("config-version"));
        assertEquals(7, config.getInt("listings.default-limit"));
        assertEquals("#b97f91", config.getString("theme.primary-dark"));
        assertEquals(List.of("BEDROCK", "PLAYER_HEAD"), config.getStringList("prohibited-items.materials"));
        YamlConfiguration menus = file("menus.yml");
        YamlConfiguration bundledMenus = jar("menus.yml");
        // Keys removed in later versions are gone, the previous button moves to slot 45, and the
        // lore lists match the bundle.
        assertFalse(menus.isSet("market.buttons.category") || menus.isSet("quick-buy")
                || menus.isSet("listing-lore.quick-buy"));
        assertEquals(45, menus.getInt("market.buttons.previous.slot"));
        for (String lore : List.of("market", "my-listings", "header")) {
            assertEquals(bundledMenus.getStringList("listing-lore." + lore),
                    menus.getStringList("listing-lore." + lore), lore);
        }
        YamlConfiguration messages = file("messages.yml");
        YamlConfiguration bundledMessages = jar("messages.yml");
        for (String key : List.of("sell.limit-full", "results.limit-reached", "help")) {
            assertEquals(bundledMessages.get(key), messages.get(key), key);
        }
        assertTrue(load().ok());
    }

    @Test
    void upgradesVersion4KeepingCustomValues() throws Exception {
        fresh();
        String newDark = "  primary-dark: \"#b97f91\"  # dusty rose: menu titles";
        // The folder is rolled back to version 4 wording: the old primary-dark line, the renamed
        // limit permission comment and the old limit-full text. limit-reached gets a custom value.
        edit("config.yml", "config-version: 5", "config-version: 4");
        edit("config.yml", newDark,
                "  primary-dark: \"#7A3B52\"  # deep rose: titles on the light inventory background");
        edit("config.yml", "bloomah.sell.<number>", "bloomah.limit.<number>");
        edit("config.yml", "# bloomah.sell.unlimited removes the limit. 0 allows no listings.",
                "# bloomah.limit.unlimited removes the limit.");
        edit("messages.yml", "limit-full: \"<danger>You have {current} of {limit} listings. Cancel one or wait for a sale.\"",
                "limit-full: \"<danger>You can't list more items ({count} listed).\"");
        edit("messages.yml", "limit-reached: \"<danger>You have {current} of {limit} listings. Cancel one or wait for a sale.\"",
                "limit-reached: \"<danger>Full!\"");
        YamlConfiguration menus = file("menus.yml");
        YamlConfiguration v4 = jar("defaults/v4/menus.yml");
        // Every leaf value of the v4 menus is copied in, then one custom lore list is added on
        // top.
        for (String key : v4.getKeys(true)) {
            if (!v4.isConfigurationSection(key)) menus.set(key, v4.get(key));
        }
        menus.set("listing-lore.my-listings-armed", List.of("<danger>Sure?"));
        Files.writeString(dir.resolve("menus.yml"), menus.saveToString());

        ConfigMaintenance.Result r = new ConfigMaintenance(dir, JAR, SERVER).upgrade();
        assertTrue(r.ok(), r.problem() + r.issues());
        // Two values are counted as kept. The checks below show the custom limit-reached message
        // and armed lore kept, while old defaults are replaced with the bundle.
        assertEquals(2, r.keptCustom(), r.notes().toString());
        assertTrue(Files.exists(r.backup().resolve("config.yml")));
        String config = Files.readString(dir.resolve("config.yml"));
        // Upgrade edits the text in place, so the inline comment on primary-dark and the indented
        // permission comment appear exactly as bundled.
        assertTrue(config.contains("config-version: 5\n") && config.contains(newDark + "\n"), config);
        assertTrue(config.contains("  # bloomah.sell.unlimited removes the limit. 0 allows no listings.\n"), config);
        YamlConfiguration messages = file("messages.yml");
        assertEquals(jar("messages.yml").getString("sell.limit-full"), messages.getString("sell.limit-full"));
        assertEquals("<danger>Full!", messages.getString("results.limit-reached"));
        menus = file("menus.yml");
        assertEquals(jar("menus.yml").getStringList("listing-lore.market"),
                menus.getStringList("listing-lore.market"));
        assertEquals(List.of("<danger>Sure?"), menus.getStringList("listing-lore.my-listings-armed"));
        assertTrue(load().ok());
    }

    @Test
    void appliesThemeAndRefusesUnknownPreset() throws Exception {
        fresh();
        // The prefix is customised along with primary, yet the theme resets both.
        edit("config.yml", "primary: \"#EFA7BD\"", "primary: \"#123456\"");
        edit("messages.yml", "prefix: \"<primary><flower> Bloom</primary> <muted>»</muted> \"",
                "prefix: \"<primary>[Auction]</primary> \"");
        edit("messages.yml", "You don't have permission to do that.\"\n  not-ready",
                "No.\"\n  not-ready");
        ConfigMaintenance m = new ConfigMaintenance(dir, JAR, SERVER);
        ConfigMaintenance.Result r = m.applyTheme("bloom-pink");
        assertTrue(r.ok(), r.problem() + r.issues());
        // The only kept value is the shortened no-permission text, which keeps its <danger> tag.
        assertEquals(1, r.keptCustom());
        assertEquals("#EFA7BD", file("config.yml").getString("theme.primary"));
        assertEquals(jar("messages.yml").getString("prefix"), file("messages.yml").getString("prefix"));
        assertEquals("<danger>No.", file("messages.yml").getString("general.no-permission"));
        assertEquals("unknown theme 'blue'. Available: bloom-pink", m.applyTheme("blue").problem());
    }

    @Test
    void turkishOverlayFallsBackToEnglishPerKey() throws Exception {
        fresh();
        // Turkish keys are taken from the overlay. prefix is absent there and falls back to the
        // English bundle without raising an issue.
        edit("config.yml", "language: en", "language: tr");
        ConfigLoader.Result r = load();
        assertEquals(List.of(), r.issues());
        assertEquals("<danger>Bunu yapma iznin yok.", r.config().message("general.no-permission"));
        assertEquals("<primary_dark>Kutunun içi", r.config().menu("shulker-preview").title());
        assertEquals(jar("messages.yml").getString("prefix"), r.config().message("prefix"));
    }
}
