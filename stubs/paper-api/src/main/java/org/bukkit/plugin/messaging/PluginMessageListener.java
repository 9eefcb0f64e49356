package org.bukkit.plugin.messaging;

import org.bukkit.entity.Player;

/** Stand-in for Paper's plug-in message listener. */
public interface PluginMessageListener {
    void onPluginMessageReceived(String channel, Player player, byte[] message);
}
