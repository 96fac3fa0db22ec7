/*
 * Runs one daemon thread that repeatedly claims the next outbox row from the store, POSTs its
 * stored payload to the configured webhook, and writes the outcome back through the store's
 * database executor. Each loop pass calls step; when step reports no work, the thread waits on a
 * shared monitor for up to five seconds, and wake cuts that wait short. Responses fall into four
 * kinds: success marks the row sent, transient failures reschedule it with exponential backoff,
 * rate limits reschedule it after the advertised delay and can pause every send, and other
 * statuses fail it.
 */
package dev.bloom.auction.discord;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.bloom.auction.config.ConfigTypes;
import dev.bloom.auction.storage.MarketStore;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Duration;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Drains the MarketStore outbox to the Discord webhook. Best-effort and isolated: a failed
 * notification never affects the sale, and URLs are scrubbed from every logged error.
 */
public final class WebhookWorker implements Runnable {

    /**
     * Longest wait between polls when step finds nothing to send or the webhook is disabled.
     */
    private static final long IDLE_MS = 5_000;
    /**
     * Upper bound on the retry backoff: 30 minutes, or 1,800,000 ms.
     */
    private static final long MAX_BACKOFF_MS = 30 * 60_000L;
    /**
     * Matches http or https URLs up to the next whitespace, and bare webhook paths, so any token a
     * URL carries is masked.
     */
    private static final Pattern URL_LIKE = Pattern.compile("https?://\\S+|/api/webhooks/\\S+");

    private final MarketStore store;
    private final Supplier<ConfigTypes.DiscordSettings> settings;
    private final Clock clock;
    private final Logger logger;
    private final HttpClient http;
    /**
     * Monitor shared by sleep and wake; notifyAll on it ends any timed wait early.
     */
    private final Object signal = new Object();

    private volatile boolean running = true;
    private volatile Thread thread;
    /**
     * Epoch millis before which no row is claimed; it is set only when Discord reports a global
     * rate limit.
     */
    private volatile long globalPauseUntil;

    public WebhookWorker(MarketStore store, Supplier<ConfigTypes.DiscordSettings> settings,
                         Clock clock, Logger logger) {
        this.store = store;
        this.settings = settings;
        this.clock = clock;
        this.logger = logger;
        // With redirects never followed, a 3xx reply reaches send's status mapping and is classed
        // as permanent, not re-POSTed elsewhere.
        this.http = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .followRedirects(HttpClient.Redirect.NEVER)
                .build();
    }

    public void start() {
        Thread worker = new Thread(this, "Bloom-Webhook");
        // As a daemon thread it does not keep the JVM running; the handle is kept so stop can
        // interrupt and join it.
        worker.setDaemon(true);
        this.thread = worker;
        worker.start();
    }

    /** Wake the worker after a new outbox row is written. */
    public void wake() {
        synchronized (signal) {
            signal.notifyAll();
        }
    }

    public void stop() {
        // running is cleared first, so the loop sees it as false once wake or the interrupt ends a
        // wait or a blocking HTTP send.
        running = false;
        wake();
        Thread current = thread;
        if (current != null) {
            current.interrupt();
            try {
                // Waits at most three seconds; a worker still blocked after that is left running.
                current.join(3000);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public void run() {
        while (running) {
            try {
                if (!step()) {
                    sleep(IDLE_MS);
                }
            } catch (InterruptedException ex) {
                // An interrupt while still running only cuts the current wait or step short, and
                // the loop goes on.
                if (!running) {
                    return;
                }
            } catch (Throwable failure) {
                // Catching Throwable keeps the worker alive through any failure, including
                // database errors rethrown by get; the text is sanitized first.
                logger.warning("Discord notification worker error: " + sanitize(String.valueOf(failure)));
                try {
                    sleep(IDLE_MS);
                } catch (InterruptedException ex) {
                    // An interrupt during this error pause ends the thread even if running is
                    // still true.
                    return;
                }
            }
        }
    }

    private void sleep(long ms) throws InterruptedException {
        synchronized (signal) {
            // wait(0) would block until notified, so zero or negative delays become a 1 ms wait.
            signal.wait(Math.max(1, ms));
        }
    }

    /** One delivery attempt; false when there is nothing to do or no webhook configured. */
    boolean step() throws Exception {
        // The supplier is read on every step, so changed settings apply to the next delivery
        // without a restart.
        ConfigTypes.DiscordSettings discord = settings.get();
        if (discord == null || !discord.enabled() || discord.webhookUrl().isEmpty()) {
            return false;
        }
        long now = clock.millis();
        if (now < globalPauseUntil) {
            // Sleeps out the pause and returns true, so run repeats the check at once instead of
            // adding the idle wait; wake can end this sleep early.
            sleep(globalPauseUntil - now);
            return true;
        }
        // The claim runs on the store's database executor; get blocks until it finishes and
        // rethrows its failure.
        Optional<MarketStore.OutboxItem> next =
                store.database().submit(() -> store.claimNextOutbox(clock.millis())).get();
        if (next.isEmpty()) {
            return false;
        }
        MarketStore.OutboxItem item = next.get();
        Result result = send(discord, item.payload());
        // Taken after the response, so every reschedule time counts from when the reply arrived.
        long at = clock.millis();
        switch (result.kind) {
            case SENT -> store.database().submit(() -> {
                store.markOutboxSent(item.id(), at);
                return null;
            }).get();
            case RETRY -> {
                // Once the row's attempt count reaches maxAttempts, it is failed instead of
                // rescheduled.
                if (item.attempts() >= discord.maxAttempts()) {
                    fail(item, result.error + " (gave up after " + item.attempts() + " attempts)");
                } else {
                    // The delay doubles per attempt: with retryDelayMillis 2000, attempt 1 waits
                    // 2000 ms and attempt 3 waits 8000 ms, up to MAX_BACKOFF_MS.
                    long delay = Math.min(MAX_BACKOFF_MS,
                            discord.retryDelayMillis() << Math.min(20, item.attempts() - 1));
                    reschedule(item, at + delay, result.error);
                }
            }
            case RATE_LIMITED -> {
                // A floor of one second applies even when Discord advertises zero.
                long wait = Math.max(result.retryAfterMs, 1000);
                if (result.global) {
                    globalPauseUntil = at + wait;
                }
                // Rate limits get three times the attempt allowance; with maxAttempts 5, the row
                // fails at 15 attempts.
                if (item.attempts() >= discord.maxAttempts() * 3) {
                    fail(item, "still rate limited after " + item.attempts() + " attempts");
                } else {
                    reschedule(item, at + wait, result.error);
                }
            }
            case PERMANENT -> fail(item, result.error);
        }
        return true;
    }

    private void reschedule(MarketStore.OutboxItem item, long at, String error) throws Exception {
        // Blocks until the row is updated, so the next step cannot claim it again under its old
        // schedule.
        store.database().submit(() -> {
            store.rescheduleOutbox(item.id(), at, error);
            return null;
        }).get();
    }

    private void fail(MarketStore.OutboxItem item, String error) throws Exception {
        // The logged error is fixed text or text already sanitized in send.
        logger.warning("Discord notification for sale " + item.purchaseId() + " failed: " + error
                + ". The sale itself is unaffected. /ahadmin webhook retry re-queues failed notifications.");
        store.database().submit(() -> {
            store.failOutbox(item.id(), error);
            return null;
        }).get();
    }

    /** Delivery classification for one webhook POST. */
    enum Kind {
        SENT, // 2xx
        RETRY, // transport failure / 5xx: back off, bounded by the configured max attempts
        RATE_LIMITED, // 429: wait the advertised delay
        PERMANENT // any other status: retrying cannot help
    }

    /**
     * error is null for SENT; retryAfterMs and global matter only for RATE_LIMITED.
     */
    record Result(Kind kind, String error, long retryAfterMs, boolean global) {
    }

    /** Sends once; every failure string is sanitized of URLs before it can be logged or shown. */
    Result send(ConfigTypes.DiscordSettings discord, String payload) {
        HttpRequest request;
        try {
            // An IllegalArgumentException from URI.create or the builder is classed as permanent,
            // and the URL itself never appears in the result.
            request = HttpRequest.newBuilder(URI.create(discord.webhookUrl()))
                    .timeout(Duration.ofMillis(discord.timeoutMillis()))
                    .header("Content-Type", "application/json")
                    .header("User-Agent", "BloomAuctionHouse")
                    .POST(HttpRequest.BodyPublishers.ofString(payload, StandardCharsets.UTF_8))
                    .build();
        } catch (IllegalArgumentException ex) {
            return new Result(Kind.PERMANENT, "webhook URL is not valid", 0, false);
        }
        HttpResponse<String> response;
        try {
            response = http.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (InterruptedException ex) {
            // The flag is restored, so the run loop's next wait throws and exits if stop is under
            // way.
            Thread.currentThread().interrupt();
            return new Result(Kind.RETRY, "interrupted", 0, false);
        } catch (Exception ex) {
            return new Result(Kind.RETRY,
                    sanitize(ex.getClass().getSimpleName()
                            + (ex.getMessage() == null ? "" : ": " + ex.getMessage())), 0, false);
        }
        int code = response.statusCode();
        if (code >= 200 && code < 300) {
            return new Result(Kind.SENT, null, 0, false);
        }
        if (code == 429) {
            long retry = retryAfter(response);
            // The limit counts as global when the header says so or the JSON body has a true
            // global flag, written with or without a space.
            boolean global = response.headers().firstValue("X-RateLimit-Global")
                    .map("true"::equalsIgnoreCase).orElse(false)
                    || response.body().contains("\"global\": true")
                    || response.body().contains("\"global\":true");
            return new Result(Kind.RATE_LIMITED, "rate limited by Discord", retry, global);
        }
        // 5xx is retried; 3xx and 4xx other than 429 go to the permanent branch below.
        if (code >= 500) {
            return new Result(Kind.RETRY, "Discord returned HTTP " + code, 0, false);
        }
        // Only the status is reported, never the response body.
        String hint = switch (code) {
            case 400 -> " (Discord rejected the message; check discord.yml)";
            case 401, 403 -> " (webhook token rejected)";
            case 404 -> " (webhook deleted or URL wrong)";
            default -> "";
        };
        return new Result(Kind.PERMANENT, "HTTP " + code + hint, 0, false);
    }

    static long retryAfter(HttpResponse<String> response) {
        try {
            JsonObject json = JsonParser.parseString(response.body()).getAsJsonObject();
            if (json.has("retry_after")) {
                // retry_after is in fractional seconds and is rounded up: 1.2341 becomes 1235 ms.
                return (long) Math.ceil(json.get("retry_after").getAsDouble() * 1000);
            }
        } catch (RuntimeException ignored) {
            // No parsable body; fall back to the header.
        }
        // Used when the body is not a JSON object or has no retry_after; the header is read as
        // seconds, and a missing or unparseable header gives 5000 ms.
        return response.headers().firstValue("Retry-After")
                .map(header -> {
                    try {
                        return (long) Math.ceil(Double.parseDouble(header) * 1000);
                    } catch (NumberFormatException ex) {
                        return 5000L;
                    }
                }).orElse(5000L);
    }

    static String sanitize(String message) {
        // Each URL in the message is replaced by the text [webhook]; null becomes empty.
        return message == null ? "" : URL_LIKE.matcher(message).replaceAll("[webhook]");
    }
}
