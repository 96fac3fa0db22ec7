package dev.bloom.auction.storage;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The SQLite file behind Bloom: one connection, used by one worker thread. All storage work is
 * handed to {@link #submit}; {@link MarketStore} then uses {@link #connection()} and
 * {@link #transaction} from inside that task.
 */
public final class Database {

    /** Work run inside one transaction. */
    @FunctionalInterface
    public interface Work<T> {
        T apply(Connection c) throws SQLException;
    }

    private static final String DRIVER = "org.sqlite.JDBC";

    private final Path file;
    private final Logger logger;
    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<>(), r -> {
                Thread t = new Thread(r, "Bloom-Database");
                t.setDaemon(true);
                return t;
            });
    private volatile Connection connection;

    /** Opens nothing yet; see {@link #open}. */
    public Database(Path file, Logger logger) {
        this.file = file;
        this.logger = logger;
    }

    /** Whether the server ships the SQLite driver; Bloom does not bundle it. */
    public static boolean driverAvailable() {
        try {
            Class.forName(DRIVER);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /** Opens (and, if missing, creates) the file. */
    public void open() throws SQLException {
        try {
            Class.forName(DRIVER);
        } catch (ClassNotFoundException e) {
            throw new SQLException("The SQLite driver " + DRIVER + " is missing", e);
        }
        Connection c = DriverManager.getConnection("jdbc:sqlite:" + file.toAbsolutePath());
        try (Statement st = c.createStatement()) {
            // WAL lets a backup read while the worker writes; FULL syncs each commit, as sales move money.
            st.execute("PRAGMA journal_mode=WAL");
            st.execute("PRAGMA synchronous=FULL");
            st.execute("PRAGMA busy_timeout=5000");
        } catch (SQLException e) {
            c.close();
            throw e;
        }
        connection = c;
    }

    /**
     * Runs the task on the database thread. The future fails with the task's own exception, and
     * fails (rather than throws) once the database is closed.
     */
    public <T> CompletableFuture<T> submit(Callable<T> task) {
        CompletableFuture<T> future = new CompletableFuture<>();
        try {
            worker.execute(() -> {
                try {
                    future.complete(task.call());
                } catch (Throwable t) {
                    future.completeExceptionally(t);
                }
            });
        } catch (RejectedExecutionException e) {
            future.completeExceptionally(new IllegalStateException("The database is closed", e));
        }
        return future;
    }

    /** The shared connection; only for use on the database thread. */
    public Connection connection() throws SQLException {
        Connection c = connection;
        if (c == null) {
            throw new SQLException("The database is not open");
        }
        return c;
    }

    /** Commits what {@code work} did, or rolls it back and rethrows its exception unchanged. */
    public <T> T transaction(Work<T> work) throws SQLException {
        Connection c = connection();
        c.setAutoCommit(false);
        try {
            T result = work.apply(c);
            c.commit();
            return result;
        } catch (Throwable t) {
            try {
                c.rollback();
            } catch (SQLException e) {
                t.addSuppressed(e);
            }
            throw t;
        } finally {
            c.setAutoCommit(true);
        }
    }

    /** Tasks waiting for the database thread. */
    public int queuedTasks() {
        return worker.getQueue().size();
    }

    /** Refuses new work, lets queued work finish (for up to a minute), then closes the file. */
    public void close() {
        worker.shutdown();
        try {
            if (!worker.awaitTermination(60, TimeUnit.SECONDS)) {
                logger.warning("Database work still queued after 60 s; closing the database anyway.");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        Connection c = connection;
        connection = null;
        if (c != null) {
            try {
                c.close();
            } catch (SQLException e) {
                logger.log(Level.WARNING, "Could not close the database", e);
            }
        }
    }
}
