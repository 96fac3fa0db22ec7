package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.inventory.InventoryView;

/** Stand-in for Bukkit's inventory event. */
public class InventoryEvent extends Event {
    protected InventoryView transaction;

    public InventoryEvent(InventoryView transaction) {
        this.transaction = transaction;
    }

    /**
     * This stub lacks Bukkit's getInventory and getViewers.
     */
    public InventoryView getView() {
        return transaction;
    }
}
