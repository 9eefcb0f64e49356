/*
 * Applies 4-byte client status messages from the main channel to PlayerStateManager. Byte 0 is a
 * ScreenKind ordinal and byte 3 is the mouse-input flag; bytes 1 and 2 are not read. Typing is set
 * only for CHAT, and a NONE report also hides the player's panel from viewers.
 */
package com.rentatec.quitpeeking.listener;

import com.rentatec.quitpeeking.PlayerStateManager;
import com.rentatec.quitpeeking.ScreenKind;
import com.rentatec.quitpeeking.display.DisplayManager;

import java.util.logging.Logger;

import org.bukkit.entity.Player;
import org.bukkit.plugin.messaging.PluginMessageListener;

public final class ScreenStatusListener implements PluginMessageListener {
    public static final String CHANNEL = "quit_peeking:main";

    private final PlayerStateManager states;
    private final DisplayManager displays;
    private final Logger logger;

    public ScreenStatusListener(PlayerStateManager states, DisplayManager displays, Logger logger) {
        this.states = states;
        this.displays = displays;
        this.logger = logger;
    }

    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] message) {
        if (!CHANNEL.equals(channel) || message.length != 4) {
            return;
        }

        // The unsigned read keeps kind non-negative, so only the upper bound needs checking below.
        int kind = Byte.toUnsignedInt(message[0]);
        boolean pressed = message[3] != 0;
        // For example, a byte of 8 is one past OTHER with the eight current kinds; it is logged at
        // fine level and dropped.
        if (kind >= ScreenKind.values().length) {
            logger.fine("Descartado estado de pantalla inválido recibido de " + player.getUniqueId());
            return;
        }
        ScreenKind screen = ScreenKind.values()[kind];
        states.setClientActivity(player, screen, screen == ScreenKind.CHAT, pressed);
        if (screen == ScreenKind.NONE) {
            displays.hide(player);
        }
    }
}
