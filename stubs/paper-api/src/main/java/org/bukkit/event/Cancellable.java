package org.bukkit.event;

/** Stand-in for a Paper event that a listener can cancel. */
public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
