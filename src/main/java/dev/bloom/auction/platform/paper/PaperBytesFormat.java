package dev.bloom.auction.platform.paper;

import dev.bloom.auction.item.ItemFormat;

import org.bukkit.inventory.ItemStack;

/**
 * Paper's own item byte format, readable only on Paper-based servers.
 */
public final class PaperBytesFormat implements ItemFormat {

    @Override
    public int id() {
        // Stored on every row: must stay equal to FORMAT_PAPER_BYTES.
        return FORMAT_PAPER_BYTES;
    }

    @Override
    public String label() {
        return "Paper bytes";
    }

    @Override
    public byte[] encode(ItemStack item) {
        return item.serializeAsBytes();
    }

    @Override
    public ItemStack decode(byte[] data) {
        return ItemStack.deserializeBytes(data);
    }
}
