/*
 * Checks the webhook worker against a real HTTP receiver on the loopback address. The receiver
 * records each request's User-Agent and body, and answers with statuses queued through reply(), or
 * 204 once the queue is empty. setUp migrates a SQLite database on its own thread and inserts one
 * PENDING outbox row for purchase "sale-1", whose payload comes from DiscordPayloads.sale. The
 * worker reads time from a Clock backed by the AtomicLong now, so most tests call step() and move
 * time by hand. The first test instead starts the worker's loop and polls the row, and logged
 * messages are captured for exact comparison.
 */
package dev.bloom.auction.discord;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import dev.bloom.auction.config.ConfigTypes;
import dev.bloom.auction.storage.Database;
import dev.bloom.auction.storage.MarketStore;
import dev.bloom.auction.storage.Migrations;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** WebhookWorker built as the plug-in builds it, posting to a local receiver with scripted replies. */
class WebhookWorkerTest {

    /**
     * A fresh directory per test, so the database file and any backups never carry over between
     * tests.
     */
    @TempDir
    Path dir;

    /**
     * Statuses are consumed in order, one per request. The deque is locked on itself because the
     * server's handler thread and the test thread both use it.
     */
    private final Deque<Integer> replies = new ArrayDeque<>();
    /**
     * A synchronized list, because the handler thread appends while the test thread reads.
     */
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private final List<String> logged = Collections.synchronizedList(new ArrayList<>());
    /**
     * The fake clock's time in epoch milliseconds. Schedules asserted below are written as
     * now.get() plus a delay.
     */
    private final AtomicLong now = new AtomicLong(1_000_000);
    private HttpServer receiver;
    private Database database;
    private MarketStore store;
    private WebhookWorker worker;

    @BeforeEach
    void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when the URL is built.
        receiver = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        receiver.createContext("/api/webhooks/1/secret-token", exchange -> {
            // Header and body are joined into one string, so a test can check the User-Agent and
            // the JSON with a single startsWith.
            received.add(exchange.getRequestHeaders().getFirst("User-Agent") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            int status;
            synchronized (replies) {
                // An empty queue falls back to 204, so the default outcome is a successful post.
                status = replies.isEmpty() ? 204 : replies.remove();
            }
            // Only a 429 gets a body. Its retry_after of 2.5 seconds is what the rate-limit test
            // expects as a 2500 ms delay.
            byte[] body = status == 429 ? "{\"retry_after\": 2.5, \"global\": false}".getBytes() : new byte[0];
            // For HttpServer, a length of -1 means no response body, while 0 would mean a body of
            // unknown length.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        receiver.start();
        String url = "http://127.0.0.1:" + receiver.getAddress().getPort() + "/api/webhooks/1/secret-token";
        // The title template "{item} sold", the two field specs and the footer "{transaction}" are
        // what the first test finds rendered in the posted JSON.
        ConfigTypes.DiscordSettings settings = new ConfigTypes.DiscordSettings(true, url, "Bloom", "",
                "{item} sold", 0xF4A6C8, List.of(new ConfigTypes.FieldSpec("Buyer", "{buyer}", true),
                new ConfigTypes.FieldSpec("Price", "{price}", true)), "{transaction}", false, 2000, 3, 1000);

        // The database is opened before migrating. The migration runs through submit so it
        // executes on the database thread, and get() blocks until the schema exists for the insert
        // below.
        database = new Database(dir.resolve("bloom.db"), Logger.getAnonymousLogger());
        database.open();
        store = new MarketStore(database);
        database.submit(() -> {
            Migrations.migrate(database, dir.resolve("backups"), Logger.getAnonymousLogger());
            return null;
        }).get();
        Logger logger = Logger.getAnonymousLogger();
        // Parent handlers are turned off, so the worker's messages go only to the capturing
        // handler and the logged list holds nothing else.
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord r) {
                // Only the raw message is kept, so assertions compare the unformatted text.
                logged.add(r.getMessage());
            }
            @Override public void flush() { }
            @Override public void close() { }
        });
        // The clock's instant follows the AtomicLong, so the worker sees exactly the time a test
        // sets. withZone returns itself because only instant() is read.
        Clock clock = new Clock() {
            @Override public ZoneId getZone() {
                return ZoneOffset.UTC;
            }
            @Override public Clock withZone(ZoneId zone) {
                return this;
            }
            @Override public Instant instant() {
                return Instant.ofEpochMilli(now.get());
            }
        };
        worker = new WebhookWorker(store, () -> settings, clock, logger);
        // Each key fills the matching {key} placeholder, so {item} makes the title "Diamond Sword
        // sold" and {transaction} makes the footer "sale-1".
        Map<String, String> sale = new LinkedHashMap<>();
        sale.put("buyer", "Bob");
        sale.put("item", "Diamond Sword");
        sale.put("price", "$100.00");
        sale.put("transaction", "sale-1");
        // The payload is built with the same settings and the same clock time the worker will see.
        String payload = DiscordPayloads.sale(settings, sale, Instant.ofEpochMilli(now.get()));
        database.submit(() -> {
            // The row completePayout queues for a completed sale.
            try (PreparedStatement ps = database.connection().prepareStatement("INSERT INTO webhook_outbox"
                    + " (purchase_id, payload, state, next_attempt_at, created_at) VALUES ('sale-1', ?, 'PENDING', ?, ?)")) {
                ps.setString(1, payload);
                // next_attempt_at equals now, so the row is already due on the very first step.
                ps.setLong(2, now.get());
                ps.setLong(3, now.get());
                return ps.executeUpdate();
            }
        }).get();
    }

    @AfterEach
    void tearDown() {
        // The worker is stopped before the receiver and the database close, so its loop can no
        // longer reach either of them.
        worker.stop();
        receiver.stop(0);
        database.close();
    }

    /**
     * Queues the statuses for the next requests, one per post, in the order given.
     */
    private void reply(Integer... statuses) {
        synchronized (replies) {
            replies.addAll(List.of(statuses));
        }
    }

    /** state, attempts, next_attempt_at, last_error of the sale's row. */
    private List<Object> row() throws Exception {
        return database.submit(() -> {
            try (PreparedStatement ps = database.connection().prepareStatement(
                    "SELECT state, attempts, next_attempt_at, last_error FROM webhook_outbox WHERE purchase_id = 'sale-1'");
                 ResultSet rs = ps.executeQuery()) {
                rs.next();
                // String.valueOf turns a null last_error into the text "null", which is why a sent
                // row is compared with "null".
                return List.<Object>of(rs.getString(1), rs.getInt(2), rs.getLong(3), String.valueOf(rs.getString(4)));
            }
        }).get();
    }

    @Test
    void salePayloadIsPostedAndTheRowSent() throws Exception {
        // This is the only test that runs the loop with start() instead of calling step(), so it
        // polls the row for up to five seconds.
        worker.start();
        long deadline = System.currentTimeMillis() + 5000;
        while (!row().get(0).equals("SENT") && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertEquals("SENT", row().get(0));
        assertEquals(1, received.size());
        String body = received.get(0);
        // The recorded string is the User-Agent, a space, then the JSON body, whose username comes
        // from the settings.
        assertTrue(body.startsWith("BloomAuctionHouse {\"username\":\"Bloom\""), body);
        // In the Java literal, sale\\\\-1 stands for sale\\-1 inside the JSON text, which decodes
        // to a footer value with a backslash before the hyphen.
        assertTrue(body.contains("\"title\":\"Diamond Sword sold\"") && body.contains("\"value\":\"Bob\"")
                && body.contains("\"value\":\"$100.00\"") && body.contains("{\"text\":\"sale\\\\-1\"}"), body);
    }

    @Test
    void serverErrorsBackOffThenFailAtMaxAttempts() throws Exception {
        // Three failing statuses are queued, one for each attempt up to the limit these tests
        // observe.
        reply(503, 502, 500);
        // The first step posts and gets 503, giving attempts 1 and a retry at now+1000. The next
        // step returns false because nothing is due yet.
        assertTrue(worker.step());
        assertEquals(List.of("PENDING", 1, now.get() + 1000, "Discord returned HTTP 503"), row());
        assertFalse(worker.step());
        // Moving time by exactly the delay makes the row due. The 502 then doubles the delay to
        // 2000 ms.
        now.addAndGet(1000);
        worker.step();
        assertEquals(List.of("PENDING", 2, now.get() + 2000, "Discord returned HTTP 502"), row());
        now.addAndGet(2000);
        worker.step();
        // The third failure reaches the limit, so the row becomes FAILED with next_attempt_at left
        // at now, and a single warning is logged.
        assertEquals(List.of("FAILED", 3, now.get(), "Discord returned HTTP 500 (gave up after 3 attempts)"), row());
        // Each of the three attempts reached the receiver exactly once.
        assertEquals(3, received.size());
        assertEquals(List.of("Discord notification for sale sale-1 failed: Discord returned HTTP 500 (gave up after 3"
                + " attempts). The sale itself is unaffected. /ahadmin webhook retry re-queues failed notifications."), logged);
    }

    @Test
    void rateLimitWaitsForRetryAfter() throws Exception {
        // The 429 counts as attempt 1, but the retry delay comes from retry_after (2.5 s, so 2500
        // ms), not from the backoff.
        reply(429);
        worker.step();
        assertEquals(List.of("PENDING", 1, now.get() + 2500, "rate limited by Discord"), row());
        now.addAndGet(2499);
        // At 1 ms early the row is not due. At exactly now+2500 the default 204 marks it SENT and
        // clears last_error.
        assertFalse(worker.step());
        now.addAndGet(1);
        worker.step();
        assertEquals(List.of("SENT", 2, now.get(), "null"), row());
        assertEquals(2, received.size());
    }

    @Test
    void notFoundFailsAtOnce() throws Exception {
        // A 404 fails the row after one attempt, with no retry scheduled.
        reply(404);
        worker.step();
        assertEquals(List.of("FAILED", 1, now.get(), "HTTP 404 (webhook deleted or URL wrong)"), row());
        assertEquals(List.of("Discord notification for sale sale-1 failed: HTTP 404 (webhook deleted or URL wrong)."
                + " The sale itself is unaffected. /ahadmin webhook retry re-queues failed notifications."), logged);
    }
}
