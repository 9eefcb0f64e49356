package org.bukkit.event;

/** Stand-in for Paper's listener marker. */
public interface Listener {
}
