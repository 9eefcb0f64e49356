package org.bukkit.plugin.messaging;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Stand-in for Paper's messenger: incoming channels lead to their listeners, and outgoing channels
 * are the only ones a plug-in may send on.
 */
public class Messenger {
    private record Incoming(Plugin plugin, PluginMessageListener listener) {
    }

    private final Map<String, Incoming> incoming = new HashMap<>();
    private final Map<Plugin, Set<String>> outgoing = new HashMap<>();

    public void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        // A second registration on the same channel replaces the first here, whereas Paper keeps
        // every listener registered on a channel.
        incoming.put(channel, new Incoming(plugin, listener));
    }

    public void unregisterIncomingPluginChannel(Plugin plugin) {
        incoming.values().removeIf(registration -> registration.plugin() == plugin);
    }

    public void registerOutgoingPluginChannel(Plugin plugin, String channel) {
        outgoing.computeIfAbsent(plugin, key -> new HashSet<>()).add(channel);
    }

    public void unregisterOutgoingPluginChannel(Plugin plugin) {
        outgoing.remove(plugin);
    }

    public boolean isOutgoingChannelRegistered(Plugin plugin, String channel) {
        return outgoing.getOrDefault(plugin, Set.of()).contains(channel);
    }

    public Set<String> getIncomingChannels() {
        return Set.copyOf(incoming.keySet());
    }

    /** Hands a message that a client sent on a channel to that channel's listener. */
    public void dispatchIncomingMessage(Player source, String channel, byte[] message) {
        Incoming registration = incoming.get(channel);
        if (registration != null) {
            registration.listener().onPluginMessageReceived(channel, source, message);
        }
    }
}
