package net.minecraft.client.multiplayer;

import java.util.Set;
import java.util.function.BiConsumer;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

/**
 * Stand-in for the client's connection to a server: the channels the server takes, the way out
 * for plug-in messages, and the way in for the server's messages.
 */
public class ClientPacketListener {
    private final Set<String> serverChannels;
    private final BiConsumer<String, byte[]> toServer;

    public ClientPacketListener(Set<String> serverChannels, BiConsumer<String, byte[]> toServer) {
        this.serverChannels = serverChannels;
        this.toServer = toServer;
    }

    public boolean acceptsChannel(String channel) {
        return serverChannels.contains(channel);
    }

    public void send(String channel, byte[] data) {
        toServer.accept(channel, data);
    }

    /** A plug-in message from the server: decoded and handed to the mod's receiver. */
    public void receive(String channel, byte[] data) {
        ClientPlayNetworking.receive(channel, data);
    }
}
