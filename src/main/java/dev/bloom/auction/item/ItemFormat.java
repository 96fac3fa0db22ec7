package dev.bloom.auction.item;

import org.bukkit.inventory.ItemStack;

/**
 * A way to turn an {@link ItemStack} into bytes and back. Formats are numbered and the number is
 * recorded on every row, so stored entries keep decoding after the preferred format changes.
 */
public interface ItemFormat {

    /** Paper's item byte format, readable only on Paper-based servers. */
    int FORMAT_PAPER_BYTES = 1;
    /** Bukkit's own YAML serializer. */
    int FORMAT_BUKKIT_YAML = 2;

    /**
     * This id is stored on rows and picks the decoder. It must be unique and never change for an
     * implementation.
     */
    int id();

    /**
     * Human-readable name only; nothing is looked up by it.
     */
    String label();

    byte[] encode(ItemStack item);

    /** @throws Exception if the bytes are unreadable by this implementation */
    ItemStack decode(byte[] data) throws Exception;
}
