package org.bukkit.inventory;

import org.bukkit.event.inventory.InventoryType;

/** Stand-in for a Paper inventory: its type. */
public class Inventory {
    private final InventoryType type;

    public Inventory(InventoryType type) {
        this.type = type;
    }

    public InventoryType getType() {
        return type;
    }
}
