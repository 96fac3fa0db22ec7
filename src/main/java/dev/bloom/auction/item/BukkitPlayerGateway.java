/*
 * Connects the auction services to live Bukkit players. Each public method first resolves the
 * player through online(), which gives null unless the player is online and the Platform owns
 * them, so players owned elsewhere look offline. Item checks and transfers use the shared
 * ItemCodec. holdsExact and removeExact compare one slot against a stored payload, and canFit
 * reduces the storage slots to InventoryFit.Slot records. give decodes the item and adds it,
 * returning any overflow as a new payload, and saveData persists the inventory after a move.
 */
package dev.bloom.auction.item;

import dev.bloom.auction.domain.ItemPayload;
import dev.bloom.auction.platform.Platform;
import dev.bloom.auction.service.PlayerGateway;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** Live {@link PlayerGateway} over Bukkit players. Only an online player that the {@link Platform}
 *  reports as owned here is touched; everyone else is treated as offline. */
public final class BukkitPlayerGateway implements PlayerGateway {

    private final ItemCodec codec;
    private final Platform platform;

    public BukkitPlayerGateway(ItemCodec codec, Platform platform) {
        this.codec = codec;
        this.platform = platform;
    }

    /** The player, only when online and owned by this platform; otherwise {@code null}. */
    private Player online(UUID id) {
        Player p = Bukkit.getPlayer(id);
        return p != null && p.isOnline() && platform.ownsPlayer(p) ? p : null;
    }

    @Override
    public boolean isOnline(UUID player) {
        return online(player) != null;
    }

    @Override
    public boolean hasPermission(UUID player, String permission) {
        Player p = online(player);
        return p != null && p.hasPermission(permission);
    }

    @Override
    public boolean isCreative(UUID player) {
        Player p = online(player);
        return p != null && p.getGameMode() == GameMode.CREATIVE;
    }

    @Override
    public boolean holdsExact(UUID player, int slot, ItemPayload expected) {
        Player p = online(player);
        // A negative or too-large slot returns false here, so getItem is only called with an index
        // inside the inventory.
        if (p == null || slot < 0 || slot >= p.getInventory().getSize()) return false;
        return matches(p.getInventory().getItem(slot), expected);
    }

    /** Whether a live stack is exactly the stored item. */
    private boolean matches(ItemStack current, ItemPayload expected) {
        return codec.matches(current, expected);
    }

    @Override
    public boolean removeExact(UUID player, int slot, ItemPayload expected) {
        Player p = online(player);
        // The player is resolved again inside holdsExact, and the slot is cleared only when it
        // still holds exactly the stored item.
        if (p == null || !holdsExact(player, slot, expected)) return false;
        p.getInventory().setItem(slot, null);
        return true;
    }

    @Override
    public Fit canFit(UUID player, ItemPayload item) {
        Player p = online(player);
        if (p == null) return Fit.OFFLINE;
        ItemStack stack = codec.tryDecode(item);
        if (stack == null) return Fit.UNREADABLE;
        PlayerInventory inv = p.getInventory();
        // The smaller of the two limits applies: an item that stacks to 16 gives 16 even when the
        // inventory allows 64.
        int maxStack = Math.min(stack.getMaxStackSize(), inv.getMaxStackSize());
        // Only the storage slots are considered (no armor or off-hand).
        var slots = new ArrayList<InventoryFit.Slot>();
        for (ItemStack s : inv.getStorageContents()) {
            if (s == null || s.getType().isAir()) {
                slots.add(InventoryFit.Slot.emptySlot());
            } else {
                // Occupied slots keep their similarity and amount so InventoryFit can count merge
                // room: a similar slot holding 40 of 64 adds 24.
                slots.add(new InventoryFit.Slot(false, s.isSimilar(stack), s.getAmount()));
            }
        }
        return InventoryFit.fits(stack.getAmount(), maxStack, slots) ? Fit.FITS : Fit.NO_ROOM;
    }

    @Override
    public ItemPayload give(UUID player, ItemPayload item) {
        Player p = online(player);
        if (p == null) throw new IllegalStateException("player went offline before delivery");
        ItemStack stack;
        try {
            stack = codec.decode(item);
        } catch (ItemCodec.UnreadableItemException e) {
            // Decoding happens before addItem, so a failure here leaves the inventory untouched.
            throw new IllegalStateException(e.getMessage(), e);   // nothing moved yet
        }
        // addItem returns only what it could not place, so an empty map means full delivery and
        // null is returned.
        Map<Integer, ItemStack> leftover = p.getInventory().addItem(stack);
        if (leftover.isEmpty()) return null;
        // Whatever did not fit is handed back as one stack.
        ItemStack rest = null;
        // Leftover pieces are merged into one cloned stack: pieces of 10 and 5 give a stack of 15.
        for (ItemStack s : leftover.values()) {
            if (rest == null) rest = s.clone();
            else rest.setAmount(rest.getAmount() + s.getAmount());
        }
        return codec.encode(rest);
    }

    @Override
    public void saveData(UUID player) {
        Player p = online(player);
        if (p != null) p.saveData();   // persist the moved inventory
    }
}
