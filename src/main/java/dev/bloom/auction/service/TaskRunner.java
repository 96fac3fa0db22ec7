package dev.bloom.auction.service;

import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.BiConsumer;

/**
 * Abstraction over how the plugin schedules work.
 *
 * <ul>
 *   <li>{@code runMain} — run on the game's main thread.</li>
 *   <li>{@code runDb} — run on the asynchronous database executor.</li>
 * </ul>
 *
 * <p>{@link #runFor}, {@link #runForLater} and {@link #dbThen} dispatch per-player work; by default they
 * fall back to the main thread.</p>
 */
public interface TaskRunner {

    /** Runs the task on the main server thread. */
    void runMain(Runnable task);

    /** Runs the task on the main server thread after the given number of ticks. */
    void runMainLater(Runnable task, long delayTicks);

    /** Runs the blocking task on the database executor, returning a future of its result. */
    <T> CompletableFuture<T> runDb(Callable<T> task);

    /**
     * Runs the task for {@code player}; by default on the main thread.
     */
    default void runFor(UUID player, Runnable task) {
        // The player id is unused here, and every task goes to the main thread.
        runMain(task);
    }

    /** Per-player equivalent of {@link #runMainLater}. */
    default void runForLater(UUID player, Runnable task, long delayTicks) {
        runMainLater(task, delayTicks);
    }

    /**
     * Runs {@code work} on the database executor and then {@code then} via {@link #runFor} for the player
     * (or the main thread when {@code player} is {@code null}). On success {@code then.accept(value,
     * null)}; on failure {@code then.accept(null, throwable)}. The error is unwrapped from
     * {@link CompletionException} so callers can branch on the real cause.
     */
    default <T> void dbThen(UUID player, Callable<T> work, BiConsumer<T, Throwable> then) {
        // whenComplete runs on whatever thread completed the future, so then is handed off rather
        // than called there.
        runDb(work).whenComplete((value, error) -> {
            // Only one CompletionException layer is removed, and only when it has a cause. A raw
            // failure from runDb passes through unchanged.
            Throwable cause = error instanceof CompletionException && error.getCause() != null ? error.getCause() : error;
            // value is null on failure and cause is null on success.
            Runnable next = () -> then.accept(value, cause);
            if (player == null) {
                runMain(next);
            } else {
                runFor(player, next);
            }
        });
    }
}
