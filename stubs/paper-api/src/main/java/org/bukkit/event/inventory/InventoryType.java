package org.bukkit.event.inventory;

/** Stand-in for Paper's inventory types: the ones the plug-in names, and a chest. */
public enum InventoryType {
    CHEST,
    PLAYER,
    CRAFTING,
    WORKBENCH
}
