/*
 * Plugin entry point. It builds one shared PlayerStateManager and one DisplayManager and wires
 * them into two Bukkit event listeners, two incoming plugin-message channels and the outgoing
 * display channel that viewers receive frames on. Inventory and status events update player state,
 * and the frame channel relays screen images only while that state shows an open screen.
 * screenFrameListener is created before PlayerListener because PlayerListener resets its
 * per-player rate-limit entries on join and quit.
 */
package com.rentatec.quitpeeking;

import com.rentatec.quitpeeking.command.QuitPeekingCommand;
import com.rentatec.quitpeeking.display.DisplayManager;
import com.rentatec.quitpeeking.listener.InventoryListener;
import com.rentatec.quitpeeking.listener.PlayerListener;
import com.rentatec.quitpeeking.listener.ScreenFrameListener;
import com.rentatec.quitpeeking.listener.ScreenStatusListener;

import org.bukkit.plugin.java.JavaPlugin;

public final class QuitPeeking extends JavaPlugin {
    private PlayerStateManager playerStateManager;
    private DisplayManager displayManager;
    private ScreenStatusListener screenStatusListener;
    private ScreenFrameListener screenFrameListener;

    @Override
    public void onEnable() {
        // Writes the bundled default config to the data folder when none exists there.
        saveDefaultConfig();

        playerStateManager = new PlayerStateManager();
        displayManager = new DisplayManager(this);
        screenStatusListener = new ScreenStatusListener(playerStateManager, displayManager, getLogger());
        screenFrameListener = new ScreenFrameListener(playerStateManager, displayManager, this);

        getServer().getPluginManager().registerEvents(
                new InventoryListener(playerStateManager, displayManager),
                this
        );

        getServer().getPluginManager().registerEvents(
                new PlayerListener(playerStateManager, displayManager, screenFrameListener),
                this
        );

        getServer().getMessenger().registerIncomingPluginChannel(
                this,
                ScreenStatusListener.CHANNEL,
                screenStatusListener
        );
        getServer().getMessenger().registerIncomingPluginChannel(
                this,
                ScreenFrameListener.CHANNEL,
                screenFrameListener
        );
        // The outgoing channel must be registered before any sendPluginMessage on it, or Bukkit
        // refuses to send the message.
        getServer().getMessenger().registerOutgoingPluginChannel(this, DisplayManager.DISPLAY_CHANNEL);

        QuitPeekingCommand command = new QuitPeekingCommand(playerStateManager);

        // getCommand returns null when the plugin description does not declare the command, and
        // the executor is then not set.
        if (getCommand("quitpeeking") != null) {
            getCommand("quitpeeking").setExecutor(command);
            getCommand("quitpeeking").setTabCompleter(command);
        }

        getLogger().info("QuitPeeking Paper iniciado.");
    }

    @Override
    public void onDisable() {
        // The null checks cover onDisable running after an onEnable that failed before these
        // fields were assigned.
        if (playerStateManager != null) {
            playerStateManager.clear();
        }

        // clear sends hide messages through the display channel, so it runs before the outgoing
        // channel is unregistered below.
        if (displayManager != null) {
            displayManager.clear();
        }

        getServer().getMessenger().unregisterIncomingPluginChannel(this);
        getServer().getMessenger().unregisterOutgoingPluginChannel(this);
    }

    public PlayerStateManager getPlayerStateManager() {
        return playerStateManager;
    }
}
