package org.bukkit.entity;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;

/** Stand-in for a Paper human entity, the type inventory events name. */
public class HumanEntity extends CommandSender {
    public HumanEntity(Server server) {
        super(server);
    }
}
