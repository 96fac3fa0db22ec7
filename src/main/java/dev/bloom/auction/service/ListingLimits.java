package dev.bloom.auction.service;

import java.util.Locale;
import java.util.regex.Pattern;

import org.bukkit.permissions.Permissible;
import org.bukkit.permissions.PermissionAttachmentInfo;

/**
 * Resolves a player's active-listing limit.
 *
 * <p>This walks the player's effective {@code bloomah.sell.<n>} and {@code bloomah.limit.<n>} nodes
 * and takes the highest granted {@code <n>}, confirming each node through {@code hasPermission}
 * before it counts.
 */
public final class ListingLimits {

    /** The "never reject at a listing cap" marker. */
    public static final int UNLIMITED = -1;

    /** Decimal, no leading zero: rejects blanks, negatives, overlong text, and {@code 0}. */
    private static final Pattern NUMBER = Pattern.compile("[1-9][0-9]{0,9}");

    private ListingLimits() {
    }

    /**
     * Resolves a player's active-listing limit, falling back to the configured default.
     *
     * <p>{@code bloomah.sell.unlimited} and the legacy {@code bloomah.limit.unlimited} are honoured.
     * If such a grant is present but does not resolve, the limit is not unlimited — it falls back to
     * the numbered grants and then the default rather than failing open to "no cap".
     */
    public static int resolve(Permissible who, int fallback) {
        // Starting at 0 makes the fallback apply when no numbered grant is confirmed, because
        // parse returns 0 for every node that names no limit.
        int best = 0;
        for (PermissionAttachmentInfo info : who.getEffectivePermissions()) {
            if (!info.getValue()) {
                continue; // a negated node, however numeric, grants nothing
            }
            // The node is lower-cased because the Permissions constants are all lowercase, so a
            // mixed-case grant such as BloomAH.Sell.16 still matches.
            String node = info.getPermission().toLowerCase(Locale.ROOT);
            if (node.equals(Permissions.SELL_UNLIMITED) || node.equals(Permissions.LEGACY_LIMIT_UNLIMITED)) {
                // An unlimited grant counts only if hasPermission confirms it; otherwise the loop
                // skips it and keeps looking for numbered grants.
                if (who.hasPermission(node)) {
                    return UNLIMITED;
                }
                continue;
            }
            int value = parse(node);
            // An unconfirmed grant must not become a cap.
            if (value > best && who.hasPermission(node)) {
                best = value;
            }
        }
        // For example, with grants sell.8 and limit.16 both confirmed, the result is 16. With
        // neither confirmed, the result is fallback.
        return best > 0 ? best : fallback;
    }

    /** The limit encoded in a {@code bloomah.sell.<n>} or {@code bloomah.limit.<n>} node, or {@code 0} if it names none. */
    static int parse(String node) {
        String suffix;
        if (node.startsWith(Permissions.SELL_LIMIT_PREFIX)) {
            suffix = node.substring(Permissions.SELL_LIMIT_PREFIX.length());
        } else if (node.startsWith(Permissions.LEGACY_LIMIT_PREFIX)) {
            suffix = node.substring(Permissions.LEGACY_LIMIT_PREFIX.length());
        } else {
            return 0;
        }
        if (!NUMBER.matcher(suffix).matches()) {
            return 0;
        }
        // The pattern allows up to ten digits, which can exceed int, so the value is parsed as a
        // long. For example, sell.3000000000 yields 0, meaning no limit is named.
        long value = Long.parseLong(suffix);
        return value > Integer.MAX_VALUE ? 0 : (int) value;
    }
}
