package org.bukkit.event;

/** Stand-in for a Paper event. */
public abstract class Event {
}
