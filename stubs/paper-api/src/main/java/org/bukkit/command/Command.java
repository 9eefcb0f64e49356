package org.bukkit.command;

/** Stand-in for a Paper command, the type executors are handed. */
public class Command {
}
