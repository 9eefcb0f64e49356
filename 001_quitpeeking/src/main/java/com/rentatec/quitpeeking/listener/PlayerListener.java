/*
 * Clears per-player entries in all three stores on join and on quit. A reconnecting player
 * therefore starts with normal activity, no stored display sequence and no frame timestamp.
 */
package com.rentatec.quitpeeking.listener;

import com.rentatec.quitpeeking.PlayerStateManager;
import com.rentatec.quitpeeking.display.DisplayManager;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public final class PlayerListener implements Listener {
    private final PlayerStateManager states;
    private final DisplayManager displays;
    private final ScreenFrameListener frames;

    public PlayerListener(PlayerStateManager states, DisplayManager displays, ScreenFrameListener frames) {
        this.states = states;
        this.displays = displays;
        this.frames = frames;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        states.reset(event.getPlayer());
        // Removing any leftover sequence lets the first frame of the new session pass, whatever
        // sequence the client starts from.
        displays.reset(event.getPlayer());
        frames.reset(event.getPlayer());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        states.reset(event.getPlayer());
        // Nearby viewers are told to drop the panel while the player is still in the world.
        displays.hide(event.getPlayer());
        frames.reset(event.getPlayer());
    }
}
