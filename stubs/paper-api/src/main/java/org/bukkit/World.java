package org.bukkit;

import java.util.List;

import org.bukkit.entity.Player;

/** Stand-in for a Paper world: its players are the online players standing in it. */
public class World {
    private final Server server;
    private final String name;

    public World(Server server, String name) {
        this.server = server;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<Player> getPlayers() {
        return server.getOnlinePlayers().stream().filter(player -> player.getWorld() == this).toList();
    }
}
