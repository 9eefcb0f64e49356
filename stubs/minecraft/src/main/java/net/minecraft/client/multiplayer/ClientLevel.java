package net.minecraft.client.multiplayer;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.player.Player;

/** Stand-in for the client's level: the players in it. */
public class ClientLevel {
    private final Map<UUID, Player> players = new HashMap<>();

    public Player getPlayerByUUID(UUID id) {
        return players.get(id);
    }

    public void addPlayer(Player player) {
        players.put(player.getUUID(), player);
    }
}
