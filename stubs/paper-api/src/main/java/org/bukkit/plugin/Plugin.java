package org.bukkit.plugin;

import java.util.logging.Logger;

import org.bukkit.Server;

/** Stand-in for a Paper plug-in. */
public interface Plugin {
    Server getServer();

    Logger getLogger();
}
