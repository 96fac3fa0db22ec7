/*
 * Runs the built plugin on a test server and checks it across its life: start-up on three
 * platforms, loss and return of the economy, join notices, the delayed reminder, refusal of bad
 * config, startup backups, recovery of a listing left in escrow, and shutdown. Each test works in
 * a fresh temporary folder. open waits for the marketplace to open, and restartWith seeds rows
 * into bloom.db between two starts. sql reads the database directly after a stop. printed searches
 * all output since start rather than a window.
 */
package dev.bloom.auction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import standin.StandInServer;

/** The plug-in as built, run by the stand-in server: start-up, economy, notices, restarts and stop. */
class ServerLifecycleTest {

    /** Bob's listing as a crash leaves it: recorded, item maybe taken, never activated. */
    private static final String ESCROW_LISTING = "INSERT INTO listings (quote_id, seller_uuid, seller_name, state,"
            + " item_data, item_format, item_hash, item_mc_version, material, amount, price_minor, created_at,"
            + " expires_at, updated_at) VALUES ('q1', ?, 'Bob', 'ESCROW_PENDING', x'01', 1, 'h', '1.21.4', 'DIAMOND',"
            + " 1, 1000, 1, 1, 1)";

    @TempDir
    Path dir;
    StandInServer server;

    @AfterEach
    void stop() {
        if (server != null) {
            server.stop();
        }
    }

    @ParameterizedTest
    @CsvSource({"paper, Paper", "spigot, Spigot", "folia, Folia"})
    void startsToAnOpenMarketplaceOnEachPlatform(String platform, String name) {
        open(platform, false);
        run("join Alex", "Alex: /ah", "wait 2", "screen Alex");
        // The start-up log must name the platform that was detected.
        assertTrue(printed("[INFO] [Bloom] ", "Running on " + name + " ("));
        assertTrue(printed("[Server] Alex's screen: ", "Bloom Market 1/1"));
    }

    @Test
    void economyLossPausesTradingUntilItReturns() {
        open("paper", false);
        run("join Alex", "give Alex DIAMOND", "economy off", "Alex: /ah sell 10");
        assertTrue(printed("[SEVERE] [Bloom] ", "Marketplace paused: No Vault economy provider is available"));
        assertTrue(printed("[Alex] ", "paused"));
        run("economy on", "Alex: /ah sell 10", "wait 3", "screen Alex");
        assertTrue(printed("[INFO] [Bloom] ", "Economy available (BloomTestEconomy"));
        assertTrue(printed("[Server] Alex's screen: ", "Sell this item?"));
        // An administrator's pause over the economy pause outlasts the economy's return.
        run("close Alex", "economy off", "/ahadmin pause Maintenance", "economy on", "/ahadmin info", "wait 5");
        assertTrue(printed("[CONSOLE] ", "Market: PAUSED Maintenance"));
        // Only the explicit resume brings the market back to OPEN.
        run("/ahadmin resume", "/ahadmin info", "wait 5");
        assertTrue(printed("[CONSOLE] ", "Market: OPEN"));
    }

    @Test
    void joinNoticesTellOfWaitingItemsAndStaffOfOpenCases() throws Exception {
        // Two rows go into the stopped database: Bob's listing stuck in ESCROW_PENDING and an
        // AVAILABLE collection entry for him; each has one placeholder, bound to Bob's UUID.
        restartWith(ESCROW_LISTING, "INSERT INTO collection (owner_uuid, owner_name, item_data, item_format,"
                + " item_hash, item_mc_version, material, amount, reason, state, created_at, updated_at)"
                + " VALUES (?, 'Bob', x'01', 1, 'h', '1.21.4', 'DIAMOND', 1, 'CANCELLED', 'AVAILABLE', 1, 1)");
        // Alex joins as an operator, and fifty ticks give the join notices time to arrive.
        run("join Bob", "join Alex op", "wait 50");
        assertTrue(printed("[Bob] ", "1 item(s) waiting"));
        // Bob, who is not an operator, hears of his waiting item but not of cases; Alex hears of
        // the case but not of items.
        assertFalse(printed("[Bob] ", "recovery case"));
        assertTrue(printed("[Alex] ", "1 Bloom recovery case(s)"));
        assertFalse(printed("[Alex] ", "waiting"));
    }

    @Test
    void reviewReminderReachesAnOperatorAfterItsDelayOnly() throws IOException {
        // Cuts the bundled delay to one second so that the test can wait it out.
        config("delay-seconds: \\d+", "delay-seconds: 1");
        open("paper", false);
        run("join Alex op", "join Bob", "wait 10");
        // Nothing after ten ticks; after twenty more the operator gets the message and its chime,
        // and Bob, who is not an operator, never does.
        assertFalse(printed("[Alex] ", "review"));
        run("wait 20");
        assertTrue(printed("[Alex] ", "A short review helps"));
        assertTrue(printed("[Alex] ", "sound minecraft:block.amethyst_block.chime"));
        assertFalse(printed("[Bob] ", "review"));
    }

    @Test
    void reviewReminderUnderAuthMeWaitsForLogin() throws IOException {
        config("delay-seconds: \\d+", "delay-seconds: 1");
        open("paper", true);
        // With AuthMe present, joining alone is not enough; the reminder comes only after login.
        run("join Alex op", "wait 30");
        assertFalse(printed("[Alex] ", "review"));
        run("login Alex", "wait 30");
        assertTrue(printed("[Alex] ", "A short review helps"));
        // A new player's registration also counts as authenticating.
        run("join Bob op", "wait 30", "register Bob", "wait 30");
        assertTrue(printed("[Bob] ", "A short review helps"));
    }

    @Test
    void configErrorRefusesStartAndDisablesThePlugin() throws IOException {
        // A minimum price of 0 fails validation, so start-up stops before the database file is
        // created.
        config("min-price: \\d+", "min-price: 0");
        server = TestServers.start(dir, "spigot", false);
        assertTrue(printed("[SEVERE] [Bloom] ", "ERROR config.yml → listings.min-price: must be greater than 0"));
        assertTrue(printed("[SEVERE] [Bloom] ", "Configuration has errors (listed above)."));
        assertFalse(server.getPluginManager().isPluginEnabled("Bloom"));
        assertFalse(Files.exists(data().resolve("bloom.db")));
    }

    @Test
    void restartBacksUpTheDatabaseAndKeepsTheNewestBackups() throws Exception {
        config("startup-backups: \\d+", "startup-backups: 2");
        open("paper", false);
        // After a first start and stop on a new database, no backups folder exists yet.
        server.stop();
        assertFalse(Files.exists(data().resolve("backups")));
        Files.createDirectories(data().resolve("backups"));
        // Three old, empty backups dated 2000-01-01 to 2000-01-03.
        for (String day : List.of("01", "02", "03")) {
            Files.writeString(data().resolve("backups/startup-200001" + day + "-000000.db"), "");
        }
        open("paper", false);
        server.stop();
        // With startup-backups at 2, the second start writes a backup named for the current date
        // and keeps the two newest, 20000103 and the new one, so 01 and 02 are gone; sorted by
        // name, the 2000 file comes first.
        try (Stream<Path> files = Files.list(data().resolve("backups"))) {
            List<String> names = files.map(p -> p.getFileName().toString()).sorted().toList();
            assertEquals(2, names.size(), names::toString);
            assertEquals("startup-20000103-000000.db", names.get(0));
            assertTrue(names.get(1).matches("startup-\\d{8}-\\d{6}\\.db") && !names.get(1).startsWith("startup-2000"));
        }
    }

    @Test
    void listingLeftInEscrowBecomesARecoveryCase() throws Exception {
        restartWith(ESCROW_LISTING);
        // The second start found the ESCROW_PENDING listing and opened one case for it.
        assertTrue(printed("[INFO] [Bloom] ", "escrowCases=1"));
        server.stop();
        assertEquals(List.of("QUARANTINED"), sql("SELECT state FROM listings"));
        // The case's dedupe key ends with the listing's id, 1 as the first row of a new table, and
        // its subject is the seller, Bob.
        assertEquals(List.of("LISTING_ESCROW OPEN LISTING_ESCROW:1 Bob"),
                sql("SELECT type, status, dedupe_key, subject_name FROM recovery_cases"));
    }

    @Test
    void stopClosesOpenMenusAndTheDatabase() {
        open("paper", false);
        run("join Alex", "Alex: /ah", "wait 2");
        Player alex = server.getPlayer(uuid("Alex"));
        // While the menu is open, the top inventory's holder is not Alex himself, and bloom.db-wal
        // shows the database is open in write-ahead-log mode.
        assertNotEquals(alex, alex.getOpenInventory().getTopInventory().getHolder());
        assertTrue(Files.exists(data().resolve("bloom.db-wal")));
        server.stop();
        // After stop the top inventory belongs to Alex again, so the menu was closed, and the WAL
        // file is gone with the database connection.
        assertInstanceOf(Player.class, alex.getOpenInventory().getTopInventory().getHolder());
        assertFalse(Files.exists(data().resolve("bloom.db-wal")));
    }

    // ---- helpers ----

    private Path data() {
        return dir.resolve("plugins/Bloom");
    }

    private static UUID uuid(String name) {
        // The name-based UUID of "OfflinePlayer:" plus the name, as offline-mode servers assign
        // it, so tests can reach a player by name.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** Writes the bundled config.yml with one setting changed, before the first start. */
    private void config(String regex, String replacement) throws IOException {
        try (InputStream in = BloomAuctionPlugin.class.getResourceAsStream("/config.yml")) {
            String bundled = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // replaceFirst takes a regular expression; assertNotEquals fails the test if the
            // pattern matched nothing, so a renamed setting cannot pass unnoticed.
            String changed = bundled.replaceFirst(regex, replacement);
            assertNotEquals(bundled, changed);
            Files.createDirectories(data());
            Files.writeString(data().resolve("config.yml"), changed);
        }
    }

    /** Starts and waits for the marketplace to open. */
    private void open(String platform, boolean authme) {
        server = TestServers.start(dir, platform, authme);
        // Up to 200 single-tick waits; if the message never comes, the assertion prints the whole
        // output.
        for (int i = 0; i < 200 && !printed("[INFO] [Bloom] ", "Marketplace open"); i++) {
            server.run("wait 1");
        }
        assertTrue(printed("[INFO] [Bloom] ", "Marketplace open"), () -> String.join("\n", server.output()));
    }

    /** A first start creates the database; the statements (Bob's UUID as their parameter) run on it; a second start. */
    private void restartWith(String... statements) throws SQLException {
        // The first start creates bloom.db with its schema, and the statements then run while no
        // server is running.
        open("paper", false);
        server.stop();
        for (String statement : statements) {
            // Every statement gets Bob's UUID as parameter 1, so each one must contain exactly one
            // placeholder.
            sql(statement, uuid("Bob").toString());
        }
        open("paper", false);
    }

    private void run(String... lines) {
        for (String line : lines) {
            server.run(line);
        }
    }

    private boolean printed(String start, String text) {
        // Matches any output line since start-up that has this prefix and contains the text.
        return server.output().stream().anyMatch(line -> line.startsWith(start) && line.contains(text));
    }

    /** Runs one statement on bloom.db; a query's rows come back with their columns joined by spaces. */
    private List<String> sql(String statement, Object... args) throws SQLException {
        List<String> rows = new ArrayList<>();
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + data().resolve("bloom.db"));
             PreparedStatement ps = c.prepareStatement(statement)) {
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            // execute returns true only when the statement yields a result set, so an update
            // returns an empty list.
            if (ps.execute()) {
                ResultSet rs = ps.getResultSet();
                while (rs.next()) {
                    List<String> columns = new ArrayList<>();
                    for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                        // A NULL column appears as "null" in the joined row.
                        columns.add(rs.getString(i));
                    }
                    rows.add(String.join(" ", columns));
                }
            }
        }
        return rows;
    }
}
