package dev.bloom.auction.gui;

import dev.bloom.auction.Context;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * The single authority over menu interaction. GUI items are real, display-marked {@link
 * ItemStack}s, so this is the whole defence against taking, duplicating, or moving them.
 *
 * <p>A click or drag is <em>always</em> cancelled while a Bloom menu is the top inventory,
 * regardless of slot or click type. After that, the clicked slot resolves against the menu's own
 * bindings — never the item at the slot. Only then do rate limiting and the per-player task run.
 */
public final class MenuListener implements Listener {

    /**
     * Only these four click types can reach a binding. Number keys, double clicks, drops and
     * middle clicks are still cancelled but run nothing.
     */
    private static final Set<ClickType> ACTION_CLICKS =
            EnumSet.of(ClickType.LEFT, ClickType.RIGHT, ClickType.SHIFT_LEFT, ClickType.SHIFT_RIGHT);

    private final Context ctx;
    /**
     * Last accepted click time per player, in epoch milliseconds. The entry is removed on quit, so
     * the map only holds players who clicked this session.
     */
    private final Map<UUID, Long> lastClick = new ConcurrentHashMap<>();

    public MenuListener(Context ctx) {
        this.ctx = ctx;
    }

    private Menu menu(Inventory top) {
        // Returns null for a null top inventory or one whose holder is not a Menu, so every
        // handler can treat null as "not ours".
        return top != null && ctx.platform.holder(top) instanceof Menu m ? m : null;
    }

    /**
     * Cancelling at LOWEST means listeners that ignore cancelled events never see a menu click as
     * live.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onClickEarly(InventoryClickEvent event) {
        if (menu(event.getView().getTopInventory()) != null) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onClick(InventoryClickEvent event) {
        var top = event.getView().getTopInventory();
        Menu menu = menu(top);
        if (menu == null) {
            return;
        }
        // Cancelled again at HIGHEST because a listener between LOWEST and here may have
        // un-cancelled it.
        event.setCancelled(true);
        // Only the menu's own viewer triggers actions. Anyone else's click stays cancelled and
        // does nothing.
        if (!(event.getWhoClicked() instanceof Player player) || menu.viewer() != player) {
            return;
        }
        int slot = event.getRawSlot();
        // Raw slots at or above the top size are in the player's inventory. Negative raw slots lie
        // outside the window.
        if (slot < 0 || slot >= top.getSize() || !ACTION_CLICKS.contains(event.getClick())) {
            return;
        }
        // The action comes from the menu's binding for the slot, never from the item shown there.
        Menu.Binding binding = menu.binding(slot);
        if (binding == null) {
            return;
        }
        long now = System.currentTimeMillis();
        Long last = lastClick.get(player.getUniqueId());
        // With a 250 ms cooldown, clicks at 1000 and 1200 leave the second ignored. Rejected
        // clicks do not update the timestamp, so spamming does not extend the wait.
        if (last != null && now - last < ctx.config().settings().clickCooldownMillis()) {
            return;
        }
        lastClick.put(player.getUniqueId(), now);
        // The click type is captured now because the event object must not be read from the
        // scheduled task.
        ClickType type = event.getClick();
        // Run on the player's own scheduler; skip if the menu was closed in the meantime.
        ctx.platform.runFor(player, () -> {
            if (!menu.isViewing()) {
                return;
            }
            // A failing action is logged and reported to the player, not thrown into the
            // scheduler.
            try {
                menu.click(slot, binding, type);
            } catch (RuntimeException exception) {
                ctx.logger.log(Level.SEVERE, "Menu action failed", exception);
                ctx.text().send(player, "results.error");
            }
        }, null);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onDragEarly(InventoryDragEvent event) {
        if (menu(event.getView().getTopInventory()) != null) {
            event.setCancelled(true);
        }
    }

    /**
     * Drags are cancelled at both ends for the same reason as clicks. No drag ever runs an action.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onDrag(InventoryDragEvent event) {
        if (menu(event.getView().getTopInventory()) != null) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onClose(InventoryCloseEvent event) {
        Menu menu = menu(event.getView().getTopInventory());
        if (menu == null || !(event.getPlayer() instanceof Player player)) {
            return;
        }
        // A failure in closed() is caught so the purge below still gets scheduled.
        try {
            menu.closed();
        } catch (RuntimeException exception) {
            ctx.logger.log(Level.WARNING, "Menu close handler failed", exception);
        }
        ctx.platform.runFor(player, () -> purge(player), null);
    }

    // ---- Lifecycle hygiene ----

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        // Catches marked items that stayed in the inventory from an earlier session.
        purge(event.getPlayer());
        ctx.quickBuyPrefs.load(event.getPlayer().getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        // Per-player state is dropped on quit, including any waiting search prompt.
        lastClick.remove(id);
        ctx.forget(id);
        ctx.search.cancel(id);
    }

    /** Never let a display item reach the ground, where it could be picked up as a real item. */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onPickup(EntityPickupItemEvent event) {
        if (ctx.display.isMarked(event.getItem().getItemStack())) {
            event.setCancelled(true);
            event.getItem().remove();
            ctx.logger.warning("Removed a Bloom menu display item from the world at "
                    + event.getItem().getLocation());
        }
    }

    /**
     * Remove any GUI item that escaped onto a player, from the inventory and the cursor. When it
     * ever actually removes something, it is worth reporting.
     */
    public void purge(Player player) {
        // The purge scheduled on close can run after the player has left.
        if (!player.isOnline()) {
            return;
        }
        int removed = 0;
        PlayerInventory inv = player.getInventory();
        ItemStack[] contents = inv.getContents();
        for (int i = 0; i < contents.length; i++) {
            // The index in getContents matches the one setItem expects, so the marked stack is
            // cleared in place.
            if (ctx.display.isMarked(contents[i])) {
                inv.setItem(i, null);
                removed++;
            }
        }
        if (ctx.display.isMarked(player.getItemOnCursor())) {
            player.setItemOnCursor(null);
            removed++;
        }
        if (removed > 0) {
            ctx.logger.warning("Removed " + removed + " Bloom menu display item(s) from "
                    + player.getName() + ". Please report how this happened.");
        }
    }
}
