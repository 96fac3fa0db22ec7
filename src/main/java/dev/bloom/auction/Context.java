package dev.bloom.auction;

import dev.bloom.auction.config.BloomConfig;
import dev.bloom.auction.config.ConfigTypes;
import dev.bloom.auction.gui.BrowseState;
import dev.bloom.auction.gui.SearchPrompt;
import dev.bloom.auction.item.DisplayItems;
import dev.bloom.auction.item.ItemCodec;
import dev.bloom.auction.market.ListingCache;
import dev.bloom.auction.money.MoneyFormat;
import dev.bloom.auction.platform.Platform;
import dev.bloom.auction.service.ListingLimits;
import dev.bloom.auction.service.MarketRules;
import dev.bloom.auction.service.MarketService;
import dev.bloom.auction.service.Outcome;
import dev.bloom.auction.service.Permissions;
import dev.bloom.auction.service.QuickBuyPreferences;
import dev.bloom.auction.service.RecoveryService;
import dev.bloom.auction.text.Text;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.logging.Logger;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Shared plugin state: services, presentation, and the platform.
 */
public final class Context {
    public final Plugin plugin;
    public final Platform platform;
    public final Logger logger;
    public final MarketService market;
    public final RecoveryService recovery;
    public final ListingCache cache;
    public final ItemCodec codec;
    public final DisplayItems display;
    public final SearchPrompt search;
    public final QuickBuyPreferences quickBuyPrefs;
    private final Supplier<MarketRules> rules;

    /**
     * One browse state per player, created on first use and dropped by forget.
     */
    private final Map<UUID, BrowseState> browse = new ConcurrentHashMap<>();

    /**
     * Replaced as a whole by apply; readers always see a complete object, never a half-built one.
     */
    private volatile BloomConfig config;
    private volatile Text text;
    private volatile MoneyFormat money;

    public Context(Plugin plugin, Platform platform, MarketService market,
                   RecoveryService recovery, ListingCache cache, ItemCodec codec,
                   DisplayItems display, QuickBuyPreferences quickBuyPrefs,
                   Supplier<MarketRules> rules, BloomConfig config) {
        this.plugin = plugin;
        this.platform = platform;
        this.logger = plugin.getLogger();
        this.market = market;
        this.recovery = recovery;
        this.cache = cache;
        this.codec = codec;
        this.display = display;
        this.quickBuyPrefs = quickBuyPrefs;
        this.rules = rules;
        this.search = new SearchPrompt(this);
        // Runs apply once here, so config, text and money are non-null after construction.
        apply(config);
    }

    /** The current market rules, read from the supplier on every call. */
    public MarketRules rules() {
        // Not cached, so rule changes behind the supplier take effect without rebuilding the
        // context.
        return rules.get();
    }

    /** Re-derives formatting and text services from a freshly loaded config. */
    public void apply(BloomConfig config) {
        ConfigTypes.Settings s = config.settings();
        // Money and text are rebuilt before config is published. These are separate volatile
        // writes, so a concurrent reader can briefly see new services with the old config.
        this.money = new MoneyFormat(s.decimalPlaces(), s.currencyFormat(),
                s.groupSeparator(), s.decimalSeparator(), s.trimZeroDecimals());
        this.text = new Text(config, logger, platform);
        this.config = config;
        // Hand the new category definitions to the listing cache.
        this.cache.setCategories(config.categories());
    }

    public BloomConfig config() { return config; }

    public Text text() { return text; }

    /** Exact grouped presentation. */
    public String exact(long minor) {
        return money.exact(minor);
    }

    /** Compact or exact presentation for menus, depending on the compactInMenus setting. */
    public String price(long minor) {
        return config.settings().compactInMenus() ? money.compact(minor) : money.exact(minor);
    }

    public BrowseState browse(UUID player) {
        return browse.computeIfAbsent(player, k -> new BrowseState());
    }

    public void forget(UUID player) {
        browse.remove(player);
        quickBuyPrefs.forget(player);
    }

    /** Quick Buy is active only while the player has it switched on and still
     *  holds the permission. */
    public boolean quickBuy(Player player) {
        // Permission is rechecked on every call, so revoking it turns Quick Buy off while the
        // stored preference stays on.
        return quickBuyPrefs.isOn(player.getUniqueId())
                && player.hasPermission(Permissions.QUICKBUY);
    }

    /** Toggle or assign Quick Buy, with player feedback. Turning it ON
     *  requires the permission; turning it OFF never does. */
    public boolean setQuickBuy(Player player, boolean on) {
        // Only switching on is gated; switching off always succeeds.
        if (on && !player.hasPermission(Permissions.QUICKBUY)) {
            text.send(player, "general.no-permission");
            text.play(player, "error");
            return false;
        }
        quickBuyPrefs.set(player.getUniqueId(), on);
        text.send(player, on ? "quick-buy.enabled" : "quick-buy.disabled");
        text.play(player, "click");
        return true;
    }

    /** Effective concurrent-listing limit for the player, based on the
     *  configured default. */
    public int limitFor(Player player) {
        return ListingLimits.resolve(player, config.settings().defaultLimit());
    }

    /** Tells a player they have reached their listing limit. */
    public void sendLimitReached(Player player, int current, int limit) {
        text.send(player, "sell.limit-full",
                Text.Vars.of().put("current", current).put("count", current).put("limit", limit));
        text.play(player, "error");
    }

    /** Player-facing result for an attempt outcome. */
    public void report(Player player, Outcome outcome) {
        Outcome.Code code = outcome.code();
        // Locale.ROOT keeps lowercasing independent of the server locale, e.g.
        // PURCHASED_PARTLY_TO_COLLECTION becomes "results.purchased-partly-to-collection".
        String key = "results." + code.name().toLowerCase(Locale.ROOT).replace('_', '-');
        // Reads the volatile field once, so the message and the sound come from the same Text even
        // if apply runs meanwhile.
        Text t = text;
        t.send(player, key, Text.Vars.of()
                .put("price", exact(outcome.amountMinor()))
                .put("amount", Long.toString(outcome.amountMinor()))
                .put("current", outcome.count())
                .put("limit", Long.toString(outcome.amountMinor()))
                .put("id", outcome.transactionId() == null ? "-" : outcome.transactionId()));
        // Both purchase outcomes share the purchase sound; every other code plays success or
        // error.
        if (code == Outcome.Code.PURCHASED || code == Outcome.Code.PURCHASED_PARTLY_TO_COLLECTION) {
            t.play(player, "purchase");
        } else {
            t.play(player, code.success() ? "success" : "error");
        }
    }
}
