package org.bukkit;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;
import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for the Paper server: online players, event dispatch, plug-in messaging and commands,
 * and a plug-in loaded from the plugin.yml on the class path.
 */
public class Server {
    private final List<Player> onlinePlayers = new ArrayList<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final PluginManager pluginManager = new PluginManager();
    private final Messenger messenger = new Messenger();
    private final CommandSender console = new CommandSender(this);

    public List<Player> getOnlinePlayers() {
        return List.copyOf(onlinePlayers);
    }

    public Player getPlayerExact(String name) {
        return onlinePlayers.stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public Messenger getMessenger() {
        return messenger;
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    /** Puts the player online and fires PlayerJoinEvent. */
    public void join(Player player) {
        onlinePlayers.add(player);
        pluginManager.callEvent(new PlayerJoinEvent(player));
    }

    /** Fires PlayerQuitEvent, then takes the player offline. */
    public void quit(Player player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        onlinePlayers.remove(player);
    }

    /** Reads plugin.yml from the class path, creates its main class and enables it. */
    public JavaPlugin loadPlugin(Path dataFolder) throws IOException, ReflectiveOperationException {
        Map<String, Object> description;
        try (InputStream input = Server.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            if (input == null) {
                throw new IOException("plugin.yml not found on the class path");
            }
            description = new Yaml().load(input);
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main"))
                .getDeclaredConstructor().newInstance();
        plugin.init(this, dataFolder, description);
        plugins.add(plugin);
        plugin.onEnable();
        return plugin;
    }

    public void disablePlugin(JavaPlugin plugin) {
        plugin.onDisable();
        plugins.remove(plugin);
    }

    /** Runs a command line such as "quitpeeking Alex"; a false from the executor sends the usage. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split("\\s+");
        for (JavaPlugin plugin : plugins) {
            PluginCommand command = plugin.getCommand(words[0]);
            if (command != null) {
                return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
            }
        }
        // An unknown command sends nothing here; Paper tells the sender it is unknown.
        return false;
    }
}
