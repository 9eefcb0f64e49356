package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;

/**
 * Stand-in for a Paper player. Plug-in messages sent to it on a registered outgoing channel are
 * kept, and handed on to a handler when the host set one (its client's connection).
 */
public class Player extends HumanEntity {
    private final String name;
    private final UUID uniqueId;
    private final Location location;
    private final Set<UUID> hidden = new HashSet<>();
    private final List<Message> received = new ArrayList<>();
    private BiConsumer<String, byte[]> messageHandler = (channel, data) -> { };

    /** A plug-in message as it reached this player. */
    public record Message(String channel, byte[] data) {
    }

    public Player(Server server, String name, Location location) {
        super(server);
        this.name = name;
        // Offline-mode servers derive the UUID from the name.
        this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.location = location;
    }

    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public Location getLocation() {
        return location;
    }

    public World getWorld() {
        return location.getWorld();
    }

    public boolean canSee(Player player) {
        return !hidden.contains(player.getUniqueId());
    }

    /**
     * The plugin argument is ignored here, so one hide covers every plug-in, unlike Paper, which
     * tracks hides per plug-in.
     */
    public void hidePlayer(Plugin plugin, Player player) {
        hidden.add(player.getUniqueId());
    }

    /**
     * Sending on an unregistered outgoing channel is silently dropped here, whereas Paper throws a
     * ChannelNotRegisteredException.
     */
    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        if (getServer().getMessenger().isOutgoingChannelRegistered(source, channel)) {
            received.add(new Message(channel, message.clone()));
            messageHandler.accept(channel, message.clone());
        }
    }

    public List<Message> getReceivedMessages() {
        return received;
    }

    public void setMessageHandler(BiConsumer<String, byte[]> handler) {
        this.messageHandler = handler;
    }
}
