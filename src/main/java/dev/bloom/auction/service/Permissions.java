package dev.bloom.auction.service;

import java.util.List;

import org.bukkit.entity.Player;

/**
 * Names every permission node the plugin defines and decides which players may administer it.
 *
 * <p>A numbered {@code bloomah.sell.<limit>} node grants that player's sale limit; the
 * {@code .unlimited} variant removes the limit.
 */
public final class Permissions {

    /**
     * This class holds constants and one static check and is never instantiated.
     */
    private Permissions() {
    }

    /** Use of the plugin. */
    public static final String USE = "bloomah.use";
    /** Create listings, subject to the personal limit. */
    public static final String SELL = "bloomah.sell";
    /** Buy listings. */
    public static final String BUY = "bloomah.buy";
    /** Use of quick-buy. */
    public static final String QUICKBUY = "bloomah.quickbuy";
    /** The numeric personal sale-limit namespace (for example {@code bloomah.sell.16}). */
    public static final String SELL_LIMIT_PREFIX = "bloomah.sell.";
    /** Removes the personal listing limit for this player. */
    public static final String SELL_UNLIMITED = "bloomah.sell.unlimited";
    /** The legacy numeric limit namespace ({@code bloomah.limit.<n>}). */
    public static final String LEGACY_LIMIT_PREFIX = "bloomah.limit.";
    /** The legacy spelling of {@link #SELL_UNLIMITED}. */
    public static final String LEGACY_LIMIT_UNLIMITED = "bloomah.limit.unlimited";

    /**
     * Every admin node must also appear in ADMIN_PERMISSIONS, or holding it alone will not make a
     * player an administrator.
     */
    public static final String ADMIN_LISTINGS = "bloomah.admin.listings";
    public static final String ADMIN_REMOVE = "bloomah.admin.remove";
    public static final String ADMIN_CONFISCATE = "bloomah.admin.confiscate";
    public static final String ADMIN_HISTORY = "bloomah.admin.history";
    public static final String ADMIN_BLOCK = "bloomah.admin.block";
    public static final String ADMIN_RECOVERY = "bloomah.admin.recovery";
    public static final String ADMIN_RELOAD = "bloomah.admin.reload";
    public static final String ADMIN_THEME = "bloomah.admin.theme";
    public static final String ADMIN_INFO = "bloomah.admin.info";
    public static final String ADMIN_PAUSE = "bloomah.admin.pause";
    public static final String ADMIN_BACKUP = "bloomah.admin.backup";
    public static final String ADMIN_SELFTEST = "bloomah.admin.selftest";

    /** Holding any of these makes a player a plugin administrator. */
    private static final List<String> ADMIN_PERMISSIONS = List.of(
            ADMIN_INFO, ADMIN_LISTINGS, ADMIN_REMOVE, ADMIN_CONFISCATE,
            ADMIN_HISTORY, ADMIN_BLOCK, ADMIN_RECOVERY, ADMIN_RELOAD, ADMIN_THEME,
            ADMIN_PAUSE, ADMIN_BACKUP, ADMIN_SELFTEST);

    /**
     * Whether {@code player} may administer the market at all: an operator, or a holder of any
     * {@code bloomah.admin.*} node.
     */
    public static boolean isPluginAdministrator(Player player) {
        // An operator qualifies even if they hold none of the admin nodes.
        if (player.isOp()) {
            return true;
        }
        // The first admin node found is enough, so the order of the list does not change the
        // result.
        for (String node : ADMIN_PERMISSIONS) {
            if (player.hasPermission(node)) {
                return true;
            }
        }
        return false;
    }
}
