package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Server;

/** Stand-in for a Paper command sender (the console, or a player): keeps the messages sent to it. */
public class CommandSender {
    private final Server server;
    private final List<String> messages = new ArrayList<>();

    public CommandSender(Server server) {
        this.server = server;
    }

    public Server getServer() {
        return server;
    }

    public void sendMessage(String message) {
        messages.add(message);
    }

    public List<String> getMessages() {
        return messages;
    }
}
