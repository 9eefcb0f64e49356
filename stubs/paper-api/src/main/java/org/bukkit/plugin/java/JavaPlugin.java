package org.bukkit.plugin.java;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;

/**
 * Stand-in for Paper's JavaPlugin: the server, a logger, the data folder with its config.yml and
 * the commands that plugin.yml declares.
 */
public abstract class JavaPlugin implements Plugin {
    private Server server;
    private Path dataFolder;
    private Logger logger;
    private Map<String, Map<String, Object>> commandDescriptions = Map.of();
    private final Map<String, PluginCommand> commands = new HashMap<>();

    /** Called by the server before onEnable, with the parsed plugin.yml. */
    @SuppressWarnings("unchecked")
    public final void init(Server server, Path dataFolder, Map<String, Object> description) {
        this.server = server;
        this.dataFolder = dataFolder;
        this.logger = Logger.getLogger((String) description.get("name"));
        Object declared = description.get("commands");
        if (declared != null) {
            commandDescriptions = (Map<String, Map<String, Object>>) declared;
        }
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    @Override
    public Server getServer() {
        return server;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    /** Null unless plugin.yml declares the command. */
    public PluginCommand getCommand(String name) {
        if (!commandDescriptions.containsKey(name)) {
            return null;
        }
        // Only the usage key is read here. Paper also reads the command's aliases, description and
        // permission from plugin.yml.
        Map<String, Object> description = commandDescriptions.get(name);
        return commands.computeIfAbsent(name, key -> new PluginCommand(
                description == null ? null : (String) description.get("usage")));
    }

    /** Copies the bundled config.yml into the data folder unless one is there already. */
    public void saveDefaultConfig() {
        Path target = dataFolder.resolve("config.yml");
        if (Files.exists(target)) {
            return;
        }
        try (InputStream bundled = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            if (bundled == null) {
                throw new IllegalArgumentException("The embedded resource 'config.yml' cannot be found");
            }
            Files.createDirectories(dataFolder);
            Files.copy(bundled, target);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }
}
