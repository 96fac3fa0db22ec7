/*
 * Runs the market's flows through MarketStore on a real SQLite file, always on the database
 * thread. db() submits work and blocks on it. The helpers build up state step by step: pending
 * inserts an ESCROW_PENDING listing from a SellQuote, listed activates it, and reserve buys it
 * with a BuyQuote whose price and hash fit ITEM. The tests cover a sale through payout and outbox,
 * double reservation, cancel and claim, expiry, startup recovery, case dedupe, the money-scale
 * check and backups.
 */
package dev.bloom.auction.storage;

import dev.bloom.auction.domain.BuyQuote;
import dev.bloom.auction.domain.CollectionEntry;
import dev.bloom.auction.domain.ItemPayload;
import dev.bloom.auction.domain.Listing;
import dev.bloom.auction.domain.SellQuote;
import dev.bloom.auction.domain.States.CaseStatus;
import dev.bloom.auction.domain.States.CaseType;
import dev.bloom.auction.domain.States.Channel;
import dev.bloom.auction.domain.States.CollectionReason;
import dev.bloom.auction.domain.States.ListingState;
import dev.bloom.auction.domain.States.PurchaseState;
import dev.bloom.auction.service.MarketService;
import dev.bloom.auction.service.TaskRunner;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.logging.Logger;

import static org.junit.jupiter.api.Assertions.*;

/** The market's flows through MarketStore on a real SQLite file, run on the database thread. */
class StorageFlowTest {

    /**
     * A fixed epoch time in milliseconds that every timestamp here is built from.
     */
    static final long NOW = 1_000_000_000L;
    static final Logger LOG = Logger.getLogger("test");
    static final UUID SELLER = UUID.randomUUID();
    static final UUID BUYER = UUID.randomUUID();
    /**
     * The hash "h1" must equal the hash in reserve's BuyQuote for a purchase to be accepted.
     */
    static final ItemPayload ITEM = new ItemPayload(new byte[] {1, 2}, 2, "h1", "1.21", "DIAMOND", 3, "Gem");

    @TempDir
    Path dir;
    Database database;
    MarketStore store;

    /** What onEnable does: open, then migrate and check the money scale on the database thread. */
    static Database open(Path file, int scale) throws Exception {
        Database db = new Database(file, LOG);
        db.open();
        db.submit(() -> {
            Migrations.migrate(db, file.resolveSibling("backups"), LOG);
            // The first open records scale 2. Reopening the same file with scale 3 fails, as
            // changedMoneyScaleIsRefusedAtOpen shows.
            new MarketStore(db).ensureMoneyScale(scale);
            return null;
        }).get();
        return db;
    }

    @BeforeEach
    void setUp() throws Exception {
        database = open(dir.resolve("bloom.db"), 2);
        store = new MarketStore(database);
    }

    @AfterEach
    void tearDown() {
        database.close();
    }

    <T> T db(Callable<T> work) throws Exception {
        // get() blocks until the work finishes, so failures surface as ExecutionException.
        return database.submit(work).get();
    }

    long pending(long now, long duration) throws Exception {
        SellQuote q = new SellQuote(UUID.randomUUID(), SELLER, "Sam", 0, ITEM, 1000, 0, 500, 50, duration, now);
        return db(() -> store.insertPendingListing(q, -1, now)).listingId();
    }

    long listed(long now, long duration) throws Exception {
        long id = pending(now, duration);
        db(() -> store.activateListing(id, now, duration));
        return id;
    }

    MarketStore.ReserveResult reserve(long id, String purchaseId) throws Exception {
        // The quote names the listing, the expected price 1000 and the item hash "h1", matching
        // what pending stored.
        BuyQuote q = new BuyQuote(BUYER, "Bea", id, SELLER, 1000, "h1", ITEM);
        return db(() -> store.reserve(q, purchaseId, Channel.STANDARD, NOW, 1));
    }

    ListingState state(long id) throws Exception {
        return db(() -> store.findListing(id)).orElseThrow().state();
    }

    @Test
    void listingGoesFromPendingToSoldAndIsPaidOut() throws Exception {
        long id = pending(NOW, 60_000);
        assertEquals(ListingState.ESCROW_PENDING, state(id));
        // Activation moves the listing from ESCROW_PENDING to ACTIVE.
        assertEquals(ListingState.ACTIVE, db(() -> store.activateListing(id, NOW, 60_000)).state());
        assertEquals(MarketStore.ReserveStatus.OK, reserve(id, "p1").status());
        assertEquals(ListingState.RESERVED, state(id));
        assertTrue(db(() -> store.markCharging("p1", NOW)));
        db(() -> store.completeBuyerSide("p1", null, 10.0, 0.0, NOW));
        assertEquals(ListingState.SOLD, state(id));
        // Once the buyer side completes, the purchase shows up as a payout due at NOW.
        assertEquals(List.of("p1"), db(() -> store.duePayouts(NOW, 10)));
        assertTrue(db(() -> store.claimPayout("p1", NOW)).isPresent());
        var paid = db(() -> store.completePayout("p1", "{}", NOW));
        assertEquals(PurchaseState.COMPLETED, paid.state());
        // The seller is paid 950 of the 1000 price.
        assertEquals(950, paid.proceedsMinor());
        assertEquals(1, db(() -> store.historyCount(SELLER, MarketStore.HistoryFilter.SALES)));
        // Completing the payout also queues an outbox row for the purchase, the same kind of row
        // the webhook worker sends.
        assertEquals("p1", db(() -> store.claimNextOutbox(NOW)).orElseThrow().purchaseId());
    }

    @Test
    void secondReservationOfAListingIsRefused() throws Exception {
        long id = listed(NOW, 60_000);
        reserve(id, "p1");
        // While p1 holds the listing, p2 is refused.
        assertEquals(MarketStore.ReserveStatus.NOT_AVAILABLE, reserve(id, "p2").status());
        // Even a listing put back to ACTIVE while p1 lives takes no second purchase: the unique
        // index refuses it and the reservation rolls back.
        db(() -> database.transaction(c -> {
            store.setListingState(c, id, ListingState.RESERVED, ListingState.ACTIVE, null, NOW);
            return null;
        }));
        // The listing stays ACTIVE and no p3 purchase row exists, which shows the failed
        // reservation was rolled back.
        assertEquals(MarketStore.ReserveStatus.NOT_AVAILABLE, reserve(id, "p3").status());
        assertEquals(ListingState.ACTIVE, state(id));
        assertTrue(db(() -> store.findPurchase("p3")).isEmpty());
    }

    @Test
    void cancelledListingGoesToCollectionAndIsClaimed() throws Exception {
        long id = listed(NOW, 60_000);
        // Only the seller may cancel, so the buyer gets NOT_OWNER.
        assertEquals(MarketStore.CloseStatus.NOT_OWNER, db(() -> store.cancel(id, BUYER, NOW)).status());
        assertEquals(MarketStore.CloseStatus.OK, db(() -> store.cancel(id, SELLER, NOW)).status());
        CollectionEntry entry = db(() -> store.collection(SELLER, 10, 0)).get(0);
        assertEquals(CollectionReason.CANCELLED, entry.reason());
        assertEquals((Long) id, entry.sourceListingId());
        assertTrue(db(() -> store.beginClaim(entry.id(), SELLER, "op1", NOW)).isPresent());
        // While op1 holds the claim, a second operation id gets nothing.
        assertTrue(db(() -> store.beginClaim(entry.id(), SELLER, "op2", NOW)).isEmpty());
        db(() -> {
            // Finishing with the holding op id removes the entry, so the count drops to 0.
            store.finishClaim(entry.id(), "op1", null, NOW);
            return null;
        });
        assertEquals(0, db(() -> store.collectionCount(SELLER)));
    }

    @Test
    void dueListingsExpireIntoCollection() throws Exception {
        // This listing started at NOW-2000 and lasted 1000 ms, so it ended at NOW-1000. The other
        // ends at NOW+1000.
        long due = listed(NOW - 2000, 1000);
        long live = listed(NOW, 1000);
        assertEquals(List.of(due), db(() -> store.expireDue(NOW, 10)).stream().map(Listing::id).toList());
        assertEquals(ListingState.EXPIRED, state(due));
        assertEquals(ListingState.ACTIVE, state(live));
        assertEquals(CollectionReason.EXPIRED, db(() -> store.collection(SELLER, 10, 0)).get(0).reason());
    }

    @Test
    void startupRecoveryTurnsInterruptedStatesIntoCasesOnce() throws Exception {
        // Leaves four interrupted states: a RESERVED purchase, a CHARGING purchase, an
        // ESCROW_PENDING listing and a claim in progress.
        reserve(listed(NOW, 60_000), "reserved");
        reserve(listed(NOW, 60_000), "charging");
        db(() -> store.markCharging("charging", NOW));
        pending(NOW, 60_000);
        long cancelled = listed(NOW, 60_000);
        db(() -> store.cancel(cancelled, SELLER, NOW));
        long entry = db(() -> store.collection(SELLER, 10, 0)).get(0).id();
        db(() -> store.beginClaim(entry, SELLER, "op", NOW));

        // Main-thread tasks run inline with delays ignored, and database tasks go to the database
        // thread.
        TaskRunner runner = new TaskRunner() {
            public void runMain(Runnable task) { task.run(); }
            public void runMainLater(Runnable task, long delayTicks) { task.run(); }
            public <T> CompletableFuture<T> runDb(Callable<T> task) { return database.submit(task); }
        };
        MarketService market = new MarketService(store, runner, null, null, () -> null,
                Clock.fixed(Instant.ofEpochMilli(NOW), ZoneOffset.UTC), LOG);
        MarketStore.StartupReport first = market.start().get().report();
        // The whole report is compared. A second start opens no new cases, and three unresolved
        // cases remain.
        assertEquals(new MarketStore.StartupReport(1, 1, 0, 1, 1, 0, 0, 0), first);
        // The purchase interrupted while charging is marked RECOVERY_REQUIRED.
        assertEquals(PurchaseState.RECOVERY_REQUIRED, db(() -> store.findPurchase("charging")).orElseThrow().state());
        assertEquals(0, market.start().get().report().newCases());
        assertEquals(3, db(() -> store.unresolvedCaseCount()));
    }

    @Test
    void dedupeKeyIsUniqueAmongUnresolvedCasesOnly() throws Exception {
        CaseDraft draft = new CaseDraft(CaseType.COLLECTION_CLAIM, "COLLECTION_CLAIM:1",
                null, null, 1L, SELLER, "Sam", "summary", "evidence");
        long first = db(() -> store.insertCase(draft, NOW));
        // An unresolved case with the same dedupe key is not inserted again; its id is returned
        // instead.
        assertEquals(first, db(() -> store.insertCase(draft, NOW)));
        db(() -> database.transaction(c -> {
            store.resolveCase(c, first, CaseStatus.OPEN, "mark-claimed", "done",
                    "ok", null, "Admin", NOW);
            return null;
        }));
        // Once that case is resolved, the same key opens a new case with a new id.
        assertNotEquals(first, db(() -> store.insertCase(draft, NOW)));
    }

    @Test
    void changedMoneyScaleIsRefusedAtOpen() {
        // The file is closed first, so it can be reopened with scale 3.
        database.close();
        ExecutionException e = assertThrows(ExecutionException.class, () -> open(dir.resolve("bloom.db"), 3));
        assertInstanceOf(MarketStore.IncompatibleScaleException.class, e.getCause());
    }

    @Test
    void backupOpensAsDatabaseWithTheSameRows() throws Exception {
        long id = listed(NOW, 60_000);
        Path copy = dir.resolve("backups/copy.db");
        Files.createDirectories(copy.getParent());
        db(() -> {
            // The backup is taken on the database thread from the live connection.
            Migrations.backup(database.connection(), copy);
            return null;
        });
        // The copy goes through the normal open path, which migrates it and checks that its scale
        // is 2.
        Database other = open(copy, 2);
        try {
            MarketStore copied = new MarketStore(other);
            assertEquals(db(() -> store.listingCounts()), other.submit(copied::listingCounts).get());
            assertEquals(db(() -> store.findListing(id)).orElseThrow().quoteId(),
                    other.submit(() -> copied.findListing(id)).get().orElseThrow().quoteId());
        } finally {
            other.close();
        }
    }
}
