/*
 * Exercises /ahadmin by sending console lines to one shared server through server.run and scanning
 * its growing output for expected text. The server, its temp folder and its SQLite database
 * persist across tests, so each helper looks only at output printed after its own commands.
 * expect, screen and sell all go through until: run some lines once, then keep ticking the server
 * until a line containing the expected text appears, failing after 200 rounds. restart is the only
 * way to change platform or touch the database, and it must stop the server before the file is
 * opened.
 */
package dev.bloom.auction.command;

import dev.bloom.auction.TestServers;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * /ahadmin from the console and as the operator Alex, on one stand-in server that some tests
 * restart (to edit its database while stopped or to change platform). Sam and Bob trade.
 */
class AdminCommandTest {

    /**
     * Static so every test shares one folder holding plugins/Bloom with config.yml, menus.yml and
     * bloom.db, which survives each restart.
     */
    @TempDir
    static Path dir;
    /**
     * Reassigned by restart; selftestPassesOnEveryPlatform restarts on paper last, so tests that
     * run after it still see paper.
     */
    static StandInServer server;

    @BeforeAll
    static void start() throws Exception {
        // First start: paper, with no database change.
        restart("paper", null);
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @Test
    void helpAndCompletionShowOnlyPermittedSubcommands() {
        // Bob gets only the info subcommand. Plain help, completion after "/ahadmin " and a pause
        // attempt all run before waiting for the help text.
        server.run("perm Bob bloomah.admin.info true");
        List<String> out = expect("/ahadmin info", "Bob: /ahadmin", "tab Bob: /ahadmin ", "Bob: /ahadmin pause");
        // Exactly one help line must name a subcommand, showing that only info is listed for Bob.
        assertEquals(1, out.stream().filter(l -> l.startsWith("[Bob] ✿ Bloom » /ahadmin")).count(), String.join("\n", out));
        assertTrue(out.contains("[Bob] completions: info"), String.join("\n", out));
        assertTrue(out.contains("[Bob] ✿ Bloom » You don't have permission to use /ahadmin pause."));
        // Revoking the permission restores Bob's state for later tests; a non-numeric id then
        // yields the usage text.
        server.run("perm Bob bloomah.admin.info false");
        expect("Usage: /ahadmin remove <id> <reason…>", "/ahadmin remove x spam");
    }

    @Test
    void info() {
        // Waits for the webhook outbox section, then checks the economy, market state and cases
        // lines in the same output slice.
        List<String> out = expect("Webhook outbox:", "/ahadmin info");
        assertTrue(out.stream().anyMatch(l -> l.contains("Economy: BloomTestEconomy")), String.join("\n", out));
        assertTrue(out.stream().anyMatch(l -> l.contains("Market: OPEN")));
        assertTrue(out.stream().anyMatch(l -> l.contains("Unresolved cases:")));
    }

    @Test
    void pauseRefusesSalesUntilResume() {
        expect("Marketplace paused: maintenance", "/ahadmin pause maintenance");
        server.run("give Bob APPLE");
        // sell lists the held item, so Bob holds slot 0 before selling.
        server.run("hold Bob 0");
        expect("market is paused", "Bob: /ah sell 10");
        expect("Marketplace open.", "/ahadmin resume");
        // sell fails the test unless the listing is created, which proves resume reopened sales.
        sell("Bob", "10");
    }

    @Test
    void reloadReturnsNewlyProhibitedListingsAndRefusesBrokenFiles() throws Exception {
        Path config = dir.resolve("plugins/Bloom/config.yml");
        Path menus = dir.resolve("plugins/Bloom/menus.yml");
        // The originals are kept so the files can be restored within this test; later tests read
        // the same files.
        String original = Files.readString(config);
        String originalMenus = Files.readString(menus);
        server.run("give Sam EMERALD 2");
        server.run("hold Sam 0");
        sell("Sam", "20");
        // $1 captures the newline and indentation before the PLAYER_HEAD entry, so EMERALD is
        // added as the next list item at the same depth. For example, "\n    - PLAYER_HEAD"
        // becomes "\n    - PLAYER_HEAD\n    - EMERALD".
        Files.writeString(config, original.replaceFirst("(\n\\s*)- PLAYER_HEAD", "$1- PLAYER_HEAD$1- EMERALD"));
        // Reloading with EMERALD prohibited sends Sam's active emerald listing back to the
        // Collection, where the two emeralds appear.
        expect("went back to your Collection", "/ahadmin reload");
        server.run("Sam: /ah collection");
        screen("Sam", "EMERALD x2");

        Files.writeString(config, original);
        // An unterminated flow list makes menus.yml invalid. The refused reload must name that
        // file and keep the previous settings, so EMERALD is still refused for sale afterwards.
        Files.writeString(menus, "market: [\n");
        List<String> out = expect("Reload refused.", "/ahadmin reload");
        assertTrue(out.stream().anyMatch(l -> l.contains("menus.yml")), String.join("\n", out));
        server.run("give Sam EMERALD");
        expect("can't be sold here", "Sam: /ah sell 20");

        // With both files restored, reload succeeds and emeralds can be listed again.
        Files.writeString(menus, originalMenus);
        expect("Reloaded.", "/ahadmin reload");
        sell("Sam", "20");
    }

    @Test
    void themeApply() throws Exception {
        Path config = dir.resolve("plugins/Bloom/config.yml");
        String original = Files.readString(config);
        // A custom primary colour is written first, so the assertion shows the preset rewrote it.
        // The pattern accepts either quote style.
        Files.writeString(config, original.replaceFirst("primary: .*", "primary: \"#123456\""));
        expect("Applied bloom-pink.", "/ahadmin theme apply bloom-pink");
        assertTrue(Pattern.compile("primary: ['\"]#EFA7BD").matcher(Files.readString(config)).find());
        expect("Theme not applied: unknown theme 'blue'. Available: bloom-pink", "/ahadmin theme apply blue");
    }

    @Test
    void backup() {
        List<String> out = expect("Backup written: backups/manual-", "/ahadmin backup");
        // The last output line holds the path relative to plugins/Bloom once everything up to
        // "Backup written: " is stripped.
        String file = out.get(out.size() - 1).replaceAll(".*Backup written: ", "");
        assertTrue(Files.isRegularFile(dir.resolve("plugins/Bloom").resolve(file)), file);
    }

    @Test
    void selftestPassesOnEveryPlatform() throws Exception {
        // Each platform needs a fresh server; paper comes last so the remaining tests run on it.
        for (String platform : List.of("spigot", "folia", "paper")) {
            restart(platform, null);
            List<String> out = expect("[selftest] DONE:", "Alex: /ahadmin selftest");
            // The whole line must match, so any nonzero failure count fails the test.
            assertTrue(out.stream().anyMatch(l -> l.matches("\\[Alex] \\[selftest] DONE: \\d+ passed, 0 failed")),
                    platform + "\n" + String.join("\n", out));
        }
    }

    @Test
    void listingsOfOnePlayer() {
        server.run("give Sam BREAD");
        server.run("hold Sam 0");
        sell("Sam", "5");
        server.run("give Bob COOKIE");
        server.run("hold Bob 0");
        sell("Bob", "6");
        List<String> out = expect("Active listings of Sam", "/ahadmin listings Sam");
        // The regex checks the row format: the price "5" is shown as $5.00 and the remaining time
        // uses the two largest units. The Cookie check shows that Bob's listing is filtered out.
        assertTrue(out.stream().anyMatch(l -> l.matches(".*#\\d+ Sam: 1x Bread \\$5\\.00 ends in 1d 23h")), String.join("\n", out));
        assertFalse(out.stream().anyMatch(l -> l.contains("Cookie")));
    }

    @Test
    void removeReturnsTheItemAndConfiscateKeepsIt() {
        server.run("give Sam IRON_INGOT 3");
        server.run("hold Sam 0");
        // The iron and gold stacks are both listed from slot 0, giving two listings with separate
        // ids.
        long removed = sell("Sam", "7");
        server.run("give Sam GOLD_INGOT 4");
        long confiscated = sell("Sam", "8");
        expect("Listing #" + removed + " removed. The item is in Sam's Collection.", "/ahadmin remove " + removed + " spam");
        expect("Listing #" + confiscated + " confiscated from Sam.", "/ahadmin confiscate " + confiscated + " duped");
        // The confiscated listing is no longer active, so a second removal is refused.
        expect("Listing #" + confiscated + " is not an active listing.", "/ahadmin remove " + confiscated + " again");
        server.run("Sam: /ah collection");
        // Removal put the iron back in the Collection; confiscation kept the gold out of it.
        List<String> out = screen("Sam", "IRON_INGOT x3");
        assertFalse(out.stream().anyMatch(l -> l.contains("GOLD_INGOT")), String.join("\n", out));
        server.run("close Sam");
    }

    @Test
    void historyOfAnotherPlayer() {
        // Alex is an online player and can open the menu; the same command from the console is
        // refused.
        server.run("Alex: /ahadmin history Sam");
        screen("Alex", "Alex's screen: Sam: History 1/1");
        server.run("close Alex");
        expect("Only players can open the history menu.", "/ahadmin history Sam");
    }

    @Test
    void blockRefusesTradesUntilUnblocked() {
        // Blocking twice reports the existing block, and the blocks list shows who blocked Bob and
        // the reason.
        expect("Bob is blocked from buying and selling.", "/ahadmin block Bob scamming");
        expect("Bob was already blocked.", "/ahadmin block Bob again");
        expect("Bob by Console, under a minute ago: scamming", "/ahadmin blocks");
        server.run("give Bob CARROT");
        server.run("hold Bob 0");
        expect("You are not allowed to trade here.", "Bob: /ah sell 9");
        expect("Bob is no longer blocked.", "/ahadmin unblock Bob");
        sell("Bob", "9");
    }

    @Test
    void recoveryCaseListedShownAndResolved() throws Exception {
        server.run("give Sam DIAMOND 5");
        server.run("hold Sam 0");
        long listing = sell("Sam", "100");
        // The listing row is switched to ESCROW_PENDING while the server is stopped. The next
        // start reports it as an open LISTING_ESCROW case naming the listing.
        restart("paper", "UPDATE listings SET state = 'ESCROW_PENDING' WHERE id = " + listing);
        List<String> out = expect("creating listing #" + listing + ".", "/ahadmin cases");
        // The case id is captured from the cases output because it is only known at run time.
        Matcher m = Pattern.compile("#(\\d+) LISTING_ESCROW OPEN: .*creating listing #" + listing + "\\.")
                .matcher(String.join("\n", out));
        assertTrue(m.find(), String.join("\n", out));
        String id = m.group(1);
        out = expect("return-to-collection You verified the item is NOT with the seller.", "/ahadmin case " + id);
        assertTrue(out.stream().anyMatch(l -> l.contains("Item: 5x Diamond")), String.join("\n", out));
        // "ab" has two characters, below the three required, so resolving is refused and the case
        // stays open.
        expect("A reason of at least 3 characters is required.", "/ahadmin resolve " + id + " return-to-collection ab");
        expect("Case #" + id + ": Item placed in Sam's Collection", "/ahadmin resolve " + id + " return-to-collection not in inventory");
        expect("Resolved by Console with return-to-collection", "/ahadmin case " + id);
    }

    @Test
    void webhookRetryQueuesFailedNoticesAgain() throws Exception {
        // A FAILED outbox row is inserted while the server is stopped. Retry re-queues it once,
        // and the second retry finds none left.
        restart("paper", "INSERT INTO webhook_outbox (purchase_id, payload, state, attempts, next_attempt_at, created_at, last_error)"
                + " VALUES ('test-sale', '{}', 'FAILED', 3, 0, 0, 'HTTP 404')");
        expect("test-sale [FAILED, attempts 3]: HTTP 404", "/ahadmin info");
        expect("1 failed Discord notification(s) re-queued.", "/ahadmin webhook retry");
        expect("0 failed Discord notification(s) re-queued.", "/ahadmin webhook retry");
    }

    /** Stops the running server, applies sql to its database, and starts it again with the players online. */
    private static void restart(String platform, String sql) throws Exception {
        // server is null on the first call from start.
        if (server != null) {
            server.stop();
        }
        if (sql != null) {
            try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("plugins/Bloom/bloom.db"));
                 Statement st = c.createStatement()) {
                // Exactly one row must change, so a wrong listing id fails here rather than later.
                assertEquals(1, st.executeUpdate(sql));
            }
        }
        server = TestServers.start(dir, platform, false);
        // Reads from output index 0, since the server's startup text is also new. Alex joins as
        // operator and Bob gets 1000 money for trades.
        until(0, "Marketplace open", "wait 1", "join Alex op", "join Sam", "join Bob", "money Bob 1000");
    }

    /** Lists the item Seller holds at the price and returns the new listing's id. */
    private static long sell(String seller, String price) {
        // The chest-open sound shows that the sell confirmation menu has opened.
        expect("[" + seller + "] sound minecraft:block.chest.open", seller + ": /ah sell " + price);
        // Past the menus' click cooldown since the seller's last click.
        expect("Listed for", "wait 6", "click " + seller + " 15");
        // The id is the first "#digits " match in the seller's listings output.
        List<String> out = expect("Active listings of " + seller, "/ahadmin listings " + seller);
        Matcher m = Pattern.compile("#(\\d+) ").matcher(String.join("\n", out));
        assertTrue(m.find(), String.join("\n", out));
        return Long.parseLong(m.group(1));
    }

    /** Runs the lines, then lets the server tick until a line printed since contains expected. */
    private static List<String> expect(String expected, String... lines) {
        // Only output after the current size counts, so text from earlier commands cannot satisfy
        // the wait.
        return until(server.output().size(), expected, "wait 1", lines);
    }

    /** Prints the player's menu until it shows expected. */
    private static List<String> screen(String player, String expected) {
        // The polling line reprints the menu each round, since a menu change prints nothing by
        // itself.
        return until(server.output().size(), expected, "screen " + player, "wait 1");
    }

    /**
     * Each round runs poll and then one extra "wait 1", so with poll "wait 1" a round is two ticks
     * and the cap is about 400 ticks. The returned list holds only lines after from.
     */
    private static List<String> until(int from, String expected, String poll, String... lines) {
        for (String line : lines) {
            server.run(line);
        }
        for (int tick = 0; tick < 200; tick++) {
            List<String> out = server.output();
            out = out.subList(from, out.size());
            if (out.stream().anyMatch(l -> l.contains(expected))) {
                return out;
            }
            server.run(poll);
            server.run("wait 1");
        }
        List<String> out = server.output();
        // fail always throws, and its generic return type lets it be returned from here.
        return fail("no '" + expected + "' in:\n" + String.join("\n", out.subList(from, out.size())));
    }
}
