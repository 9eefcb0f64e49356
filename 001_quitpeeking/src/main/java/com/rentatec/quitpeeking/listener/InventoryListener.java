/*
 * Tracks server-side inventories in PlayerStateManager. Opening one records its ScreenKind, and
 * closing one resets the player to NONE and hides their panel from viewers. Because setScreen
 * replaces the whole activity, these events also clear the typing and mouse flags set by client
 * status messages.
 */
package com.rentatec.quitpeeking.listener;

import com.rentatec.quitpeeking.PlayerStateManager;
import com.rentatec.quitpeeking.ScreenKind;
import com.rentatec.quitpeeking.display.DisplayManager;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;

public final class InventoryListener implements Listener {
    private final PlayerStateManager states;
    private final DisplayManager displays;

    public InventoryListener(PlayerStateManager states, DisplayManager displays) {
        this.states = states;
        this.displays = displays;
    }

    /**
     * Cancelled opens are ignored, so an inventory that never opened does not mark the player as
     * using a GUI.
     */
    @EventHandler(ignoreCancelled = true)
    public void onInventoryOpen(InventoryOpenEvent event) {
        if (!(event.getPlayer() instanceof Player player)) {
            return;
        }

        ScreenKind kind = classify(event.getInventory().getType());
        states.setScreen(player, kind);
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player player)) {
            return;
        }

        // NONE also makes the frame listener drop further frames from this player until a screen
        // is reported again.
        states.setScreen(player, ScreenKind.NONE);
        displays.hide(player);
    }

    /**
     * The player inventory maps to INVENTORY, the crafting grid and crafting table map to
     * CRAFTING, and every other type, such as a chest, maps to CONTAINER.
     */
    private ScreenKind classify(InventoryType type) {
        return switch (type) {
            case PLAYER -> ScreenKind.INVENTORY;
            case CRAFTING, WORKBENCH -> ScreenKind.CRAFTING;
            default -> ScreenKind.CONTAINER;
        };
    }
}
