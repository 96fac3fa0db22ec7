package dev.bloom.auction.gui;

import dev.bloom.auction.Context;
import dev.bloom.auction.item.ItemNames;
import dev.bloom.auction.text.Text;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

/**
 * Name search through chat: the menu closes, the player types a search term (or "cancel"), and
 * the market reopens filtered by it. The consumed chat message is cancelled.
 */
public final class SearchPrompt implements Listener {

    /**
     * How long after a prompt was consumed a further chat message from the same player is still
     * swallowed, so a duplicate delivery of the same line does not reach chat.
     */
    private static final long ECHO_WINDOW_MS = 2_000L;

    private final Context ctx;
    /** Prompt token per player, so stale timeout tasks never fire over the next prompt. */
    private final Map<UUID, Long> pending = new ConcurrentHashMap<>();
    /** When each player's last prompt was consumed, to absorb a duplicate delivery. */
    private final Map<UUID, Long> consumed = new ConcurrentHashMap<>();

    public SearchPrompt(Context ctx) {
        this.ctx = ctx;
    }

    public void begin(Player player) {
        UUID id = player.getUniqueId();
        // Each begin replaces the token, so the timeout of an older prompt no longer matches.
        long token = System.nanoTime();
        pending.put(id, token);
        player.closeInventory();
        ctx.text().send(player, "search.prompt");
        // 50 ms per tick with a floor of 20 ticks: 30 000 ms gives 600 ticks and 500 ms gives 20.
        long timeoutTicks = Math.max(20L, ctx.config().settings().searchTimeoutMillis() / 50);
        // If the task cannot run for the player, the second callback still drops the prompt.
        ctx.platform.runForLater(player, () -> {
            // Removes only this prompt. If it was consumed or replaced, no timeout message is
            // sent.
            if (pending.remove(id, token)) {
                ctx.text().send(player, "search.timeout");
            }
        }, () -> pending.remove(id, token), timeoutTicks);
    }

    /** Drop any pending prompt, e.g. because the player left. */
    public void cancel(UUID player) {
        pending.remove(player);
        // Also forgets the echo window, so a later message from a returning player is never
        // swallowed.
        consumed.remove(player);
    }

    /** Apply a name to the player's browse state and reopen the market on it. */
    public void apply(Player player, String raw) {
        String text = sanitize(raw);
        int max = ctx.config().settings().searchMaxLength();
        // The limit applies to the sanitized text, not to the raw input.
        if (text.length() > max) {
            ctx.text().send(player, "search.too-long", Text.Vars.of().put("count", max));
            return;
        }
        BrowseState state = ctx.browse(player.getUniqueId());
        // An empty name clears the filter. Any change restarts at the first page.
        state.search = text.isEmpty() ? null : text;
        state.page = 0;
        new MarketMenu(ctx, player).open();
    }

    /** Cleans the raw input and lowercases it for matching; null becomes empty. */
    static String sanitize(String raw) {
        return ItemNames.clean(raw == null ? "" : raw).toLowerCase(Locale.ROOT);
    }

    /**
     * Claim a chat message if this player has a prompt waiting on it. Returns true when the message
     * was consumed — the caller must hide it.
     */
    public boolean intercept(Player player, String message) {
        UUID id = player.getUniqueId();
        // remove() claims the prompt atomically, so only one of two racing chat messages is
        // consumed.
        Long token = pending.remove(id);
        if (token == null) {
            // Not prompting — but a message arriving shortly after a consumed prompt is still
            // swallowed, once.
            Long at = consumed.remove(id);
            // Consumed at 1000: a message at 2500 is swallowed, one at 3500 is not. The entry is
            // removed either way, so at most one message is absorbed.
            return at != null && System.currentTimeMillis() - at < ECHO_WINDOW_MS;
        }
        consumed.put(id, System.currentTimeMillis());
        String typed = message.trim();
        // Chat arrives asynchronously; act on the player's own scheduler.
        ctx.platform.runFor(player, () -> {
            // "cancel" in any letter case reopens the market unfiltered.
            if (typed.equalsIgnoreCase("cancel")) {
                ctx.text().send(player, "search.cancelled");
                new MarketMenu(ctx, player).open();
                return;
            }
            apply(player, typed);
        }, null);
        return true;
    }

    /** Only ever claims a message that was explicitly requested; listens early to cancel it. */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onLegacyChat(AsyncPlayerChatEvent event) {
        if (intercept(event.getPlayer(), event.getMessage())) {
            event.setCancelled(true);
        }
    }
}
