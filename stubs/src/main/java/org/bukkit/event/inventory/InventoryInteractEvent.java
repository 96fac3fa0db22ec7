package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.InventoryView;

/** Stand-in for Bukkit's cancellable inventory interaction. */
public abstract class InventoryInteractEvent extends InventoryEvent implements Cancellable {
    /**
     * This stub keeps a plain flag, whereas Bukkit keeps an Event.Result that setCancelled sets to
     * DENY or ALLOW.
     */
    private boolean cancelled;

    protected InventoryInteractEvent(InventoryView transaction) {
        super(transaction);
    }

    public HumanEntity getWhoClicked() {
        return getView().getPlayer();
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
