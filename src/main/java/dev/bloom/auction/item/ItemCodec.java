package dev.bloom.auction.item;

import dev.bloom.auction.domain.ItemPayload;
import dev.bloom.auction.lib.kyori.adventure.text.Component;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.IntFunction;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Converts between Bukkit {@link ItemStack}s and storable {@link ItemPayload} blobs.
 *
 * <p>Encoding always uses the {@link #preferredFormat() preferred} format. Decoding asks the format
 * the row was written with, so rows in other known formats keep loading. Decodes are cached by
 * hash in a small LRU cache; {@link #decode} hands out a defensive copy on a cache hit.
 */
public final class ItemCodec {

    /** Failure to turn stored bytes back into an item. */
    public static final class UnreadableItemException extends Exception {
        public UnreadableItemException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    private static final int CACHE_SIZE = 512;

    private final String mcVersion;
    private final ItemFormat preferred;
    private final IntFunction<ItemFormat> formats;
    private final Function<ItemMeta, String> customNames;
    /**
     * Access order (true) moves each entry to the end on get, so removeEldestEntry drops the least
     * recently used entry once there are more than 512.
     */
    private final Map<String, ItemStack> cache = new LinkedHashMap<>(64, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, ItemStack> eldest) {
            return size() > CACHE_SIZE;
        }
    };

    /**
     * @param mcVersion   server version, stamped on every stored payload
     * @param preferred   the format encodes use
     * @param formats     format lookup by id; returns {@code null} for unknown ids
     * @param customNames the custom display name of an item's meta; may return {@code null}
     */
    public ItemCodec(String mcVersion, ItemFormat preferred, IntFunction<ItemFormat> formats,
                     Function<ItemMeta, String> customNames) {
        this.mcVersion = mcVersion;
        this.preferred = preferred;
        this.formats = formats;
        this.customNames = customNames;
    }

    /** A copy of this codec with its own, separate decode cache. */
    public ItemCodec uncached() {
        // The new instance starts with its own empty cache and shares the formats and name
        // function.
        return new ItemCodec(mcVersion, preferred, formats, customNames);
    }

    public ItemFormat preferredFormat() {
        return preferred;
    }

    /** @throws IllegalArgumentException for null/air or an empty stack */
    public ItemPayload encode(ItemStack item) {
        if (item == null || item.getType().isAir() || item.getAmount() <= 0) {
            throw new IllegalArgumentException("cannot store an empty item");
        }
        byte[] bytes = preferred.encode(item);
        // The hash covers exactly the stored bytes, which is what decode later checks.
        return new ItemPayload(bytes, preferred.id(), sha256(bytes), mcVersion,
                item.getType().name(), item.getAmount(), plainName(item));
    }

    /**
     * @throws UnreadableItemException if the row's format is unknown here, the checksum does not
     *         match, or the bytes do not decode to the stored amount
     */
    public ItemStack decode(ItemPayload payload) throws UnreadableItemException {
        // A hash is cached only after a full successful decode, so a hit skips the format,
        // checksum and amount checks. The clone keeps callers from changing the cached stack.
        synchronized (cache) {
            ItemStack cached = cache.get(payload.hash());
            if (cached != null) return cached.clone();
        }
        // The format is looked up by the id stored on the row, not by the preferred format, so
        // rows written in older formats still decode.
        ItemFormat format = formats.apply(payload.format());
        if (format == null) {
            throw new UnreadableItemException(payload.format() == ItemFormat.FORMAT_PAPER_BYTES
                    ? "the item is stored in Paper's item format, which only Paper-based servers can read"
                    : "unknown item format " + payload.format(), null);
        }
        // The checksum is checked on the raw bytes before any decoder sees them.
        if (!sha256(payload.data()).equals(payload.hash())) {
            throw new UnreadableItemException("stored item bytes do not match their checksum", null);
        }
        final ItemStack item;
        try {
            item = format.decode(payload.data());
        } catch (Throwable t) {
            throw new UnreadableItemException("this server cannot read the item (written by "
                    + payload.mcVersion() + "): " + t, t);
        }
        // A decode whose amount differs from the stored amount counts as unreadable rather than as
        // a different item.
        if (item == null || item.getType().isAir() || item.getAmount() != payload.amount()) {
            throw new UnreadableItemException("item decoded to "
                    + (item == null ? "nothing" : item.getAmount() + "x " + item.getType())
                    + " but " + payload.amount() + "x " + payload.material() + " was stored", null);
        }
        synchronized (cache) {
            // A separate clone is cached because the decoded stack itself goes to the caller, who
            // may change it.
            cache.put(payload.hash(), item.clone());
        }
        return item;
    }

    /** {@link #decode} that yields {@code null} instead of throwing. */
    public ItemStack tryDecode(ItemPayload payload) {
        try {
            return decode(payload);
        } catch (UnreadableItemException e) {
            return null;
        }
    }

    /**
     * Is {@code current} the very stack this payload stored? The cheap path re-encodes
     * {@code current} and compares hashes; the fallback is {@link ItemStack#equals} against the
     * decoded payload. Unreadable payloads never match on the fallback.
     */
    public boolean matches(ItemStack current, ItemPayload expected) {
        // Comparing amounts first avoids encoding when the counts already differ.
        if (current == null || current.getType().isAir() || current.getAmount() != expected.amount()) {
            return false;
        }
        ItemFormat format = formats.apply(expected.format());
        // current is re-encoded in the row's own format so the hashes can be compared. An unknown
        // format skips straight to the fallback.
        if (format != null && sha256(format.encode(current)).equals(expected.hash())) {
            return true;
        }
        // Different bytes can still describe an equal item.
        ItemStack stored = tryDecode(expected);
        return stored != null && stored.equals(current);
    }

    /**
     * The item's name as plain text: the custom display name when one is set and not blank after
     * cleaning, otherwise a readable version of the material name.
     */
    public String plainName(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        String custom = meta != null && meta.hasDisplayName() ? customNames.apply(meta) : null;
        // customNames may return null, which falls back to the material name.
        if (custom != null) {
            String text = ItemNames.clean(custom);
            if (!text.isBlank()) return text;
        }
        return ItemNames.humanize(item.getType().name());
    }

    /**
     * The item's chat component: the plain name when a display name is set, else the
     * translatable material name.
     */
    public Component chatName(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        if (meta != null && meta.hasDisplayName()) {
            // plainName may still fall back to the material name when the custom name is blank
            // after cleaning.
            return Component.text(plainName(item));
        }
        return Component.translatable(item.getType().getItemTranslationKey());
    }

    public static String sha256(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform is required to provide SHA-256.
            throw new IllegalStateException(e);   // present in every JVM
        }
    }

    public static String sha256(String text) {
        return sha256(text.getBytes(StandardCharsets.UTF_8));
    }
}
