package dev.bloom.auction.item;

import java.util.List;

/**
 * Can a stack of a given total amount fit into an inventory?
 *
 * <p>Kept free of Bukkit types. The room is computed per slot: empty slots take a full stack,
 * similar slots take what is left up to the stack limit, and all other slots add nothing.
 */
public final class InventoryFit {

    /** One storage slot reduced to what matters: is it empty, and what can still merge into it. */
    public record Slot(boolean empty, boolean similar, int amount) {

        public static Slot emptySlot() {
            return new Slot(true, false, 0);
        }
    }

    private InventoryFit() {
    }

    /** Would {@code amount} items of one material fit into these slots, given the material's
     *  {@code maxStack}? */
    public static boolean fits(int amount, int maxStack, List<Slot> slots) {
        // Nothing to place always fits.
        if (amount <= 0) return true;
        // A non-positive limit means no slot can take anything.
        if (maxStack <= 0) return false;
        // Example: amount 100 with maxStack 64 and a similar slot holding 40 leaves 76. One empty
        // slot then brings it below zero, so the stack fits.
        long remaining = amount;
        for (Slot slot : slots) {
            if (slot.empty()) remaining -= maxStack;
            else if (slot.similar() && slot.amount() < maxStack) remaining -= (maxStack - slot.amount());
            if (remaining <= 0) return true;
        }
        return false;
    }
}
