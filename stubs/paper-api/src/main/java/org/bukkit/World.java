package org.bukkit;

import java.util.List;

import org.bukkit.entity.Player;

/** Stand-in for a Paper world: its players are the online players standing in it. */
public class World {
    private final Server server;

    public World(Server server) {
        this.server = server;
    }

    public List<Player> getPlayers() {
        return server.getOnlinePlayers().stream().filter(player -> player.getWorld() == this).toList();
    }
}
