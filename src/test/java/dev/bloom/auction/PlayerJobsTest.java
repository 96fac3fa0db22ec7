/*
 * Tests the /ah player features end to end by typing console lines into a server started in a
 * temporary folder and matching the printed output. Each test writes config, starts the server,
 * seeds a market with market and list, and drives menus with click, screen and until. act and
 * printed share the from index: act moves it to the current end of the output before running its
 * lines, and printed, until and screen read only what came after it. until and screen poll by
 * running "wait 1" between checks. When the text never appears, they fail the test and show the
 * output seen.
 */
package dev.bloom.auction;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** The player jobs of /ah, each with its harmless mistake, driven through the stand-in server as its console. */
class PlayerJobsTest {

    /**
     * JUnit gives each test its own empty folder, so no database or config carries over from
     * another test.
     */
    @TempDir
    Path dir;
    private StandInServer server;
    /**
     * Index into server.output() where the current window of output begins; only act sets it.
     */
    private int from;

    @AfterEach
    void stop() {
        // Null when a test failed before TestServers.start returned.
        if (server != null) {
            server.stop();
        }
    }

    /** Writes a bundled file into the data folder with some values changed: path, value, path, value… */
    private void configure(String file, Object... changes) throws Exception {
        YamlConfiguration yaml = new YamlConfiguration();
        // Loads the default copy of the file from the plugin's classpath resources, so the changes
        // layer over the shipped values instead of replacing the whole file.
        try (InputStream in = BloomAuctionPlugin.class.getResourceAsStream("/" + file)) {
            yaml.loadFromString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // changes alternates path and value, so an odd count fails on the last pair with an index
        // error; a later pair for the same path overwrites an earlier one.
        for (int i = 0; i < changes.length; i += 2) {
            yaml.set((String) changes[i], changes[i + 1]);
        }
        // createDirectories returns the folder, so the file is saved in plugins/Bloom under the
        // temporary folder, next to where bloom.db is kept.
        yaml.save(Files.createDirectories(dir.resolve("plugins/Bloom")).resolve(file).toFile());
    }

    /** Starts with the click cooldown off (clicks here are scripted) and waits for the market to open. */
    private void start(Object... configChanges) throws Exception {
        // The cooldown pair comes first so that a caller may still override it, because configure
        // applies pairs in order.
        List<Object> changes = new ArrayList<>(List.of("safety.click-cooldown-ms", 0));
        changes.addAll(List.of(configChanges));
        configure("config.yml", changes.toArray());
        server = TestServers.start(dir, "paper", false);
        // from is still 0 here, so this searches all output since the server started.
        until("Marketplace open", 100);
    }

    /** Runs console lines; returns what they printed. */
    private String act(String... lines) {
        from = server.output().size();
        for (String line : lines) {
            server.run(line);
        }
        return printed();
    }

    private String printed() {
        List<String> out = server.output();
        // Math.min keeps the subList range valid if from lies past the end of the output list.
        return String.join("\n", out.subList(Math.min(from, out.size()), out.size()));
    }

    /** Lets ticks pass until the output since the last act contains text; returns that output. */
    private String until(String text, int ticks) {
        // Each pass checks first and then runs one tick, so text that is already printed returns
        // without a tick.
        for (int i = 0; i < ticks; i++) {
            if (printed().contains(text)) {
                return printed();
            }
            server.run("wait 1");
        }
        // fail throws, so this return only satisfies the compiler; its generic result type takes
        // on String.
        return fail("no '" + text + "' in:\n" + printed());
    }

    private String until(String text) {
        // A budget of 100 ticks.
        return until(text, 100);
    }

    /** The player's open menu, once it shows text (menus open after database work). */
    private String screen(String who, String text) {
        // Unlike until, each try calls act, so the window restarts at every screen command and the
        // returned text holds only the latest screen dump and what followed it.
        for (int i = 0; i < 100; i++) {
            String out = act("screen " + who);
            if (out.contains(text)) {
                return out;
            }
            server.run("wait 1");
        }
        return fail("no '" + text + "' on the screen:\n" + printed());
    }

    private static void has(String out, String... parts) {
        for (String part : parts) {
            assertTrue(out.contains(part), () -> "no '" + part + "' in:\n" + out);
        }
    }

    private static void lacks(String out, String part) {
        assertFalse(out.contains(part), () -> "'" + part + "' in:\n" + out);
    }

    /** The seller and Bob join with $1000; the seller lists each "MATERIAL [amount [name]]=price". */
    private void market(String seller, String... items) {
        // Bob is always joined and funded here, so any test that calls market can have Bob buy
        // without joining him first.
        act("join " + seller, "join Bob", "money " + seller + " 1000", "money Bob 1000", "hold " + seller + " 0");
        for (String item : items) {
            // Example: "DIAMOND_SWORD 1 Star Blade=100" splits into the give argument
            // "DIAMOND_SWORD 1 Star Blade" and the price "100"; an entry without '=' fails on
            // parts[1].
            String[] parts = item.split("=");
            act("give " + seller + " " + parts[0]);
            list(seller, parts[1]);
        }
    }

    /** Sells the held item at price through the confirmation menu. */
    private void list(String seller, String price) {
        act(seller + ": /ah sell " + price);
        screen(seller, "Sell this item?");
        // Slot 15 is the confirm button of the "Sell this item?" menu, as it is on "Buy this
        // item?" in buyWithConfirmation.
        act("click " + seller + " 15");
        // Waits for the success message so that the next listing cannot start before this one is
        // done.
        until("Listed for");
    }

    /** Clicks a slot of the open menu, then lets the action run. */
    private String click(String who, int slot, String type) {
        // The two ticks let the clicked action finish, so its messages are part of the returned
        // output.
        return act("click " + who + " " + slot + " " + type, "wait 2");
    }

    private String click(String who, int slot) {
        return click(who, slot, "left");
    }

    @Test
    void helpAndTabCompletion() throws Exception {
        start();
        // The console and a player both get the help lines; "HELP" in capitals shows that the
        // subcommand is matched without regard to case.
        has(act("/ah help"), "[CONSOLE] /ah sell <price>");
        act("join Ann");
        has(act("Ann: /ah HELP"), "[Ann] /ah sell <price> - sell the item in your hand");
        has(act("Ann: /ah xyz"), "Unknown command. See /ah help.");
        has(act("tab Ann: /ah s"), "[Ann] completions: sell, search");
        // Taking away bloomah.sell removes sell from the completions, while search stays.
        act("perm Ann bloomah.sell false");
        has(act("tab Ann: /ah s"), "[Ann] completions: search");
        has(act("tab Ann: /ah quickbuy t"), "[Ann] completions: toggle");
    }

    @Test
    void browseWithPages() throws Exception {
        // Only slots 10 and 11 hold listings, so three listings need two pages.
        configure("menus.yml", "market.listing-slots", "10-11");
        start();
        market("Ann", "DIRT=1", "STONE=2", "EMERALD=3");
        act("Bob: /ah");
        // The newest listing comes first: EMERALD, listed last, sits on slot 10 of page 1, and
        // DIRT, listed first, ends up alone on page 2.
        has(screen("Bob", "Bloom Market 1/2"), "10: EMERALD x1 | [Bloom Auction]", "Price: $3.00", "Seller: Ann", "11: STONE x1");
        // Slot 45 leaves page 1 showing, while slot 53 turns to page 2.
        click("Bob", 45);
        has(screen("Bob", "Bloom Market"), "Bloom Market 1/2");
        click("Bob", 53);
        has(screen("Bob", "Bloom Market 2/2"), "10: DIRT x1");
    }

    @Test
    void categoryAndSort() throws Exception {
        start();
        market("Ann", "OAK_LOG=1", "DIAMOND_SWORD=5");
        act("Bob: /ah");
        has(screen("Bob", "Bloom Market"), "10: DIAMOND_SWORD", "11: OAK_LOG");
        // Slots 49 and 15 lead to the Browse screen with the lowest-price choice, and 18 applies
        // it, which puts OAK_LOG at $1 ahead of DIAMOND_SWORD at $5.
        click("Bob", 49);
        click("Bob", 15);
        has(screen("Bob", "Browse"), "» Lowest price");
        click("Bob", 18);
        has(screen("Bob", "Bloom Market"), "10: OAK_LOG", "11: DIAMOND_SWORD");
        click("Bob", 49);
        click("Bob", 13);
        has(screen("Bob", "Categories"), "12: DIAMOND_SWORD x1 \"Combat\"");
        // Category slot 14 matches neither item; slot 12, the Combat category, keeps the sword and
        // drops the log.
        click("Bob", 14);
        has(screen("Bob", "Bloom Market"), "Nothing for sale here");
        click("Bob", 49);
        click("Bob", 13);
        click("Bob", 12);
        String market = screen("Bob", "Bloom Market");
        has(market, "10: DIAMOND_SWORD", "Category: Combat");
        lacks(market, "OAK_LOG");
    }

    @Test
    void searchByChatAndByCommand() throws Exception {
        start();
        market("Ann", "OAK_LOG=1", "DIAMOND_SWORD 1 Star Blade=5");
        act("Bob: /ah");
        screen("Bob", "Bloom Market");
        click("Bob", 49);
        // Asking for a search by chat closes the menu, as the next assertion shows.
        has(click("Bob", 11), "Type your search in chat, or cancel.");
        has(act("screen Bob"), "Bob has no menu open");
        String cancelled = act("chat Bob cancel");
        has(until("Search cancelled."), "Search cancelled.");
        // cancelled holds only the output of the chat line, in which Bob's word must not be echoed
        // as public chat.
        lacks(cancelled, "<Bob> cancel");
        click("Bob", 49);
        click("Bob", 11);
        // One character over the 64-character limit.
        act("chat Bob " + "x".repeat(65));
        until("A search can be at most 64 characters.");
        act("Bob: /ah");
        screen("Bob", "Bloom Market");
        click("Bob", 49);
        click("Bob", 11);
        act("chat Bob blade");
        String found = screen("Bob", "Search: blade");
        has(found, "10: DIAMOND_SWORD x1 \"Star Blade\"");
        lacks(found, "OAK_LOG");
        act("Bob: /ah search oak");
        found = screen("Bob", "Search: oak");
        has(found, "10: OAK_LOG");
        lacks(found, "Star Blade");
        // A bare /ah search clears the term, and both listings come back.
        act("Bob: /ah search");
        has(screen("Bob", "Search: none"), "10: DIAMOND_SWORD", "11: OAK_LOG");
    }

    @Test
    void sellWithItsMistakes() throws Exception {
        start();
        act("join Ann", "hold Ann 0");
        // Three refusals in turn: a price that is not a number, an empty main hand, and an item
        // the market refuses.
        has(act("Ann: /ah sell abc"), "That is not a price.");
        has(act("Ann: /ah sell 5"), "Hold the item you want to sell in your main hand.");
        act("give Ann PLAYER_HEAD 1");
        has(act("Ann: /ah sell 5"), "can't be sold here.");
        // bloomah.sell.1 limits Ann to one listing, which the second sell below runs into.
        act("perm Ann bloomah.sell.1 true", "give Ann STONE 1", "hold Ann 1", "Ann: /ah sell 5");
        has(screen("Ann", "Sell this item?"), "13: STONE x1 |  | Price: $5.00 | Amount: 1 | Listed for: 2d");
        act("click Ann 15");
        has(until("Listed for $5.00."), "Listed for $5.00.");
        // The listed stone has left Ann's inventory.
        lacks(act("inv Ann"), "STONE");
        act("give Ann EMERALD 1", "Ann: /ah sell 5");
        until("You have 1 of 1 listings.");
    }

    @Test
    void buyWithConfirmation() throws Exception {
        start();
        market("Ann", "DIAMOND_SWORD 1 Star Blade=100");
        act("Ann: /ah");
        screen("Ann", "Bloom Market");
        // Clicking one's own listing is refused.
        has(click("Ann", 10), "That is your own listing.");
        act("money Bob 50", "Bob: /ah");
        screen("Bob", "Bloom Market");
        click("Bob", 10);
        has(screen("Bob", "Buy this item?"), "13: DIAMOND_SWORD x1 \"Star Blade\" |  | Price: $100.00 | Seller: Ann");
        // Bob has $50 against a $100 price, so confirming is refused.
        act("click Bob 15");
        until("You need $100.00 to buy this.");
        act("money Bob 1000");
        screen("Bob", "Bloom Market");
        click("Bob", 10);
        screen("Bob", "Buy this item?");
        act("click Bob 15");
        until("Bought for $100.00.");
        // After the sale, slot 10 shows a "Bought!" pane in place of the item.
        has(screen("Bob", "Bloom Market"), "10: LIME_STAINED_GLASS_PANE x1 \"Bought!\"");
        // 1000 - 100 leaves 900, and the sword lands in inventory slot 0.
        has(act("money Bob", "inv Bob"), "Bob's balance: 900.00", "0: DIAMOND_SWORD x1 \"Star Blade\"");
    }

    @Test
    void quickBuyOnAndOffAndOneClickBuy() throws Exception {
        start();
        market("Ann", "DIAMOND_SWORD 1 Star Blade=100");
        has(act("Bob: /ah quickbuy maybe"), "Use /ah quickbuy on, off or toggle.");
        has(act("Bob: /ah quickbuy on"), "Quick Buy is on.");
        act("Bob: /ah");
        has(screen("Bob", "Bloom Market"), "Click to buy now (Quick Buy)", "51: PINK_DYE x1 \"Quick Buy: on\"");
        // With Quick Buy on, one click on the listing buys without the confirmation menu.
        act("click Bob 10");
        until("Bought for $100.00.");
        has(screen("Bob", "Bloom Market"), "10: LIME_STAINED_GLASS_PANE x1 \"Bought!\"");
        has(act("inv Bob"), "0: DIAMOND_SWORD x1 \"Star Blade\"");
        // Slot 51 is the Quick Buy toggle; it turns the setting off, and its dye icon changes.
        has(click("Bob", 51), "Quick Buy is off.");
        has(screen("Bob", "Bloom Market"), "51: GRAY_DYE x1 \"Quick Buy: off\"");
    }

    @Test
    void shulkerPreview() throws Exception {
        start();
        // With no items, market only joins both players and funds them.
        market("Ann");
        // The box gets five golden apples, which the preview below must show.
        act("give Ann SHULKER_BOX 1", "fill Ann 0 GOLDEN_APPLE 5");
        list("Ann", "250");
        act("give Ann DIAMOND_SWORD 1");
        list("Ann", "100");
        act("Bob: /ah");
        // The box was listed first, so it sits at slot 11 behind the newer sword.
        has(screen("Bob", "Bloom Market"), "11: SHULKER_BOX x1 | [Bloom Auction]", "Right-click to look inside");
        // Right-clicking the sword, which is not a box, keeps the market open.
        click("Bob", 10, "right");
        has(screen("Bob", "Bloom Market"), "10: DIAMOND_SWORD");
        click("Bob", 11, "right");
        has(screen("Bob", "Inside the box"), "0: GOLDEN_APPLE x5", "31: ARROW x1 \"Back\"");
        click("Bob", 31);
        screen("Bob", "Bloom Market");
    }

    @Test
    void myListingsAndCancelByTwoClicks() throws Exception {
        start();
        market("Ann", "DIAMOND_SWORD 1 Star Blade=100");
        act("Ann: /ah listings");
        has(screen("Ann", "My Listings 1/1"), "10: DIAMOND_SWORD x1 \"Star Blade\"", "Click twice to cancel", "Active: 1/10");
        // The first click only arms the cancel and changes the prompt.
        String armed = click("Ann", 10);
        lacks(armed, "Listing cancelled");
        screen("Ann", "Click again to cancel");
        click("Ann", 10);
        until("Listing cancelled. The item is in your Collection.");
        // Cancelling moved the item to the Collection, so neither Ann's listings nor the market
        // show it.
        screen("Ann", "You are not selling anything");
        act("Bob: /ah");
        screen("Bob", "Nothing for sale here");
    }

    @Test
    void claimFromTheCollection() throws Exception {
        start();
        market("Ann", "DIAMOND_SWORD 1 Star Blade=100");
        act("Ann: /ah listings");
        screen("Ann", "My Listings");
        click("Ann", 10);
        click("Ann", 10);
        until("Listing cancelled.");
        // 2304 is 36 stacks of 64, which fills all 36 main inventory slots, so the claim is
        // refused.
        act("give Ann STONE 2304", "Ann: /ah collection");
        has(screen("Ann", "Collection 1/1"), "10: DIAMOND_SWORD x1 \"Star Blade\" |  | Why: Cancelled | Since: ", "Click to claim");
        click("Ann", 10);
        until("Your inventory is full.");
        // Listing the held stone stack frees one slot, so the next claim fits.
        list("Ann", "1");
        act("Ann: /ah collection");
        screen("Ann", "Why: Cancelled");
        act("click Ann 10");
        until("Claimed.");
        has(act("inv Ann"), "0: DIAMOND_SWORD x1 \"Star Blade\"");
        screen("Ann", "Nothing to claim");
    }

    @Test
    void ownHistoryAndItsFilter() throws Exception {
        start();
        market("Ann", "DIAMOND_SWORD 1 Star Blade=100");
        act("Bob: /ah quickbuy on", "Bob: /ah");
        screen("Bob", "Bloom Market");
        act("click Bob 10");
        until("You received $100.00.");
        act("Bob: /ah history");
        // Slot 47 holds the filter, which starts on All.
        has(screen("Bob", "History 1/1"), "10: DIAMOND_SWORD x1 \"Star Blade\" |  | Bought from Ann | Price: $100.00 | Status: Completed",
                "47: HOPPER x1 \"Show: All\"");
        // The filter cycles through All, Purchases and Sales; Bob has no sales, so Sales shows the
        // empty notice.
        click("Bob", 47);
        has(screen("Bob", "Show: Purchases"), "Bought from Ann");
        click("Bob", 47);
        has(screen("Bob", "Show: Sales"), "22: PAPER x1 \"No trades yet\"");
        act("Ann: /ah history");
        // The seller's line adds tax and proceeds: no tax is configured here, so Ann gets the full
        // $100.00.
        has(screen("Ann", "History 1/1"), "Sold to Bob | Price: $100.00 | Tax: $0.00 | You got: $100.00 | Status: Completed");
    }

    @Test
    void expiryIntoTheCollectionWithItsNotice() throws Exception {
        // A 5s expiry check lets the forced expiry below be noticed within the 200-tick wait.
        start("tasks.expiration-check", "5s");
        market("Ann", "DIAMOND_SWORD 1 Star Blade=100");
        // A second connection writes straight to bloom.db while the server runs; expires_at = 1
        // puts every active listing far in the past.
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("plugins/Bloom/bloom.db"))) {
            db.createStatement().executeUpdate("UPDATE listings SET expires_at = 1 WHERE state = 'ACTIVE'");
        }
        act("wait 1");
        until("Your listing of Star Blade expired.", 200);
        act("Ann: /ah collection");
        has(screen("Ann", "Collection 1/1"), "10: DIAMOND_SWORD x1 \"Star Blade\" |  | Why: Expired");
    }

    @Test
    void sellerPayoutAndSoldNotice() throws Exception {
        // 10% of $100 is $10 in tax, so Ann gets $90 and ends at 1000 + 90 = 1090, while Bob pays
        // the full price, ending at 1000 - 100 = 900.
        start("sales-tax.enabled", true, "sales-tax.percent", 10);
        market("Ann", "DIAMOND_SWORD 1 Star Blade=100");
        act("Bob: /ah quickbuy on", "Bob: /ah");
        screen("Bob", "Bloom Market");
        act("click Bob 10");
        until("Bob bought Star Blade. You received $90.00.");
        has(act("money Ann", "money Bob"), "Ann's balance: 1090.00", "Bob's balance: 900.00");
    }

    @Test
    void menuIconCannotBeTakenByShiftClickOrDrag() throws Exception {
        start();
        // Bob puts a stone on his cursor, then opens an empty market.
        act("join Bob", "give Bob STONE 1", "click Bob 5", "Bob: /ah");
        screen("Bob", "22: PAPER x1 \"Nothing for sale here\"");
        // Neither a shift-click on the menu icon nor a drag of the cursor stone into slot 0 may
        // move anything between the menu and the inventory.
        click("Bob", 22, "shift_left");
        act("drag Bob 0", "wait 2");
        lacks(screen("Bob", "Bloom Market"), "  0: STONE");
        String inv = act("inv Bob");
        has(inv, "cursor: STONE x1");
        lacks(inv, "PAPER");
        // Closing the menu puts the cursor stone back into slot 0.
        act("close Bob", "wait 2");
        has(act("inv Bob"), "0: STONE x1");
        lacks(printed(), "Removed");
    }
}
