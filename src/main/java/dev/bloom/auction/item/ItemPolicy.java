package dev.bloom.auction.item;

import dev.bloom.auction.domain.ItemPayload;

import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.bukkit.block.ShulkerBox;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.BundleMeta;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Admin policy over item types: the prohibited-items blacklist plus the nested
 * shulker/bundle content scan. Compiled once from config patterns; evaluated per item.
 *
 * <p>An unreadable payload fails {@link #test} but is not reported as {@link #prohibited}.
 */
public final class ItemPolicy implements Predicate<ItemPayload> {

    /** Nested containers this deep or deeper count as prohibited. */
    private static final int MAX_DEPTH = 4;

    private final List<Pattern> prohibited;
    private final boolean checkContents;
    private final ItemCodec codec;
    private final DisplayItems display;

    /**
     * @param patterns      blacklist globs; {@code *} is the only wildcard, case-sensitive against
     *                      the material name
     * @param checkContents whether shulker/bundle contents are policed too
     * @param display       reserved-item markers; must not be null
     */
    public ItemPolicy(List<String> patterns, boolean checkContents, ItemCodec codec, DisplayItems display) {
        // With no patterns, the blacklist prohibits nothing.
        this.prohibited = patterns.stream().map(ItemPolicy::glob).toList();
        this.checkContents = checkContents;
        this.codec = codec;
        this.display = display;
    }

    /** Glob (see {@link #ItemPolicy}) to an anchored, quoted-literal {@link Pattern}. */
    public static Pattern glob(String pattern) {
        StringBuilder regex = new StringBuilder("^");
        // The -1 limit keeps trailing empty parts. "DIAMOND_*" splits into "DIAMOND_" and "", so
        // the trailing wildcard survives. Without it the pattern would match only "DIAMOND_".
        String[] parts = pattern.split("\\*", -1);
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) regex.append(".*");
            // Quoting makes every other regex character literal, so only * acts as a wildcard.
            regex.append(Pattern.quote(parts[i]));
        }
        return Pattern.compile(regex.append('$').toString());
    }

    /** Payload entry point for the {@link Predicate} contract: {@code true} means allowed. */
    @Override
    public boolean test(ItemPayload item) {
        ItemStack stack = codec.tryDecode(item);
        // An unreadable payload is not allowed.
        return stack != null && allowed(stack);
    }

    public boolean prohibited(ItemPayload item) {
        ItemStack stack = codec.tryDecode(item);
        // An unreadable payload is not counted as prohibited either, unlike test.
        return stack != null && !allowed(stack);
    }

    /** The policy decision for a freshly built stack (no payload needed). */
    public boolean allowed(ItemStack item) {
        return allowed(item, 0);
    }

    private boolean allowed(ItemStack item, int depth) {
        // Empty container slots come through as null or air and never block the container.
        if (item == null || item.getType().isAir()) return true;
        // Items carrying a reserved marker are never allowed, also inside containers.
        if (display.isMarked(item)) return false;
        String name = item.getType().name();
        for (Pattern pattern : prohibited) {
            if (pattern.matcher(name).matches()) return false;
        }
        // Without meta there are no contents to scan, so depth is not limited.
        if (!checkContents || !item.hasItemMeta()) return true;
        // The top item is depth 0, so an item with meta nested four containers deep is rejected
        // even if harmless.
        if (depth >= MAX_DEPTH) return false;  // too deep to police: too deep to sell
        ItemMeta meta = item.getItemMeta();
        // hasBlockState is checked before getBlockState. Only shulker box states are scanned.
        if (meta instanceof BlockStateMeta bsm && bsm.hasBlockState()
                && bsm.getBlockState() instanceof ShulkerBox box) {
            for (ItemStack inner : box.getInventory().getContents()) {
                // One disallowed item anywhere inside rejects the whole outer item.
                if (!allowed(inner, depth + 1)) return false;
            }
        }
        if (meta instanceof BundleMeta bundle && bundle.hasItems()) {
            for (ItemStack inner : bundle.getItems()) {
                if (!allowed(inner, depth + 1)) return false;
            }
        }
        return true;
    }
}
