/*
 * Checks Database transactions, its state after close, and two upgrade rules in Migrations.
 * Databases are opened through StorageFlowTest.open, the same path the plug-in takes at startup.
 * Every call runs through db.submit on the database thread, and failures arrive as
 * ExecutionException causes.
 */
package dev.bloom.auction.storage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;

/** Database's thread, transactions and life cycle, and Migrations' upgrade rules. */
class StorageDatabaseTest {

    @TempDir
    Path dir;

    @Test
    void transactionRollsBackAndRethrowsUnchanged() throws Exception {
        Database db = StorageFlowTest.open(dir.resolve("bloom.db"), 2);
        MarketStore store = new MarketStore(db);
        IllegalStateException boom = new IllegalStateException("boom");
        // The thrown exception comes back as the very same instance in the future's cause, and the
        // meta row written inside the transaction is rolled back.
        ExecutionException e = assertThrows(ExecutionException.class, () -> db.submit(() -> db.transaction(c -> {
            store.setMeta("k", "v");
            throw boom;
        })).get());
        assertSame(boom, e.getCause());
        assertTrue(db.submit(() -> store.meta("k")).get().isEmpty());
        db.close();
        // After close, submit returns a future that has already failed instead of throwing.
        assertTrue(db.submit(() -> 1).isCompletedExceptionally());
        // Closing a Database that was never opened must not throw.
        new Database(dir.resolve("never.db"), StorageFlowTest.LOG).close();
    }

    @Test
    void olderSchemaIsBackedUpFirstAndNewerIsRefused() throws Exception {
        Database db = StorageFlowTest.open(dir.resolve("bloom.db"), 2);
        MarketStore store = new MarketStore(db);
        Path backups = dir.resolve("backups");
        assertFalse(Files.exists(backups));
        db.submit(() -> {
            // Setting the stored version to 0 makes migrate upgrade the schema to 1, after first
            // writing one backup whose name records v0.
            store.setMeta("schema_version", "0");
            Migrations.migrate(db, backups, StorageFlowTest.LOG);
            return null;
        }).get();
        assertEquals("1", db.submit(() -> store.meta("schema_version")).get().orElseThrow());
        try (Stream<Path> files = Files.list(backups)) {
            List<String> names = files.map(f -> f.getFileName().toString()).toList();
            assertEquals(1, names.size());
            assertTrue(names.get(0).startsWith("pre-migration-v0-"));
        }
        ExecutionException e = assertThrows(ExecutionException.class, () -> db.submit(() -> {
            // A version above the one this code knows makes migrate fail with an SQLException that
            // mentions a newer Bloom.
            store.setMeta("schema_version", "2");
            Migrations.migrate(db, backups, StorageFlowTest.LOG);
            return null;
        }).get());
        assertInstanceOf(SQLException.class, e.getCause());
        assertTrue(e.getCause().getMessage().contains("newer Bloom"));
        db.close();
    }
}
