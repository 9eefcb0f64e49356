package com.rentatec.quitpeeking.command;

import com.rentatec.quitpeeking.PlayerActivity;
import com.rentatec.quitpeeking.PlayerStateManager;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * /quitpeeking <jugador>: shows the activity last stored for an online player, or says that the
 * player has not reported anything yet.
 */
public final class QuitPeekingCommand implements CommandExecutor, TabCompleter {
    private final PlayerStateManager states;

    public QuitPeekingCommand(PlayerStateManager states) {
        this.states = states;
    }

    /**
     * Without an argument it returns false, so the server shows the usage from plugin.yml.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            return false;
        }
        // Needs the whole name, though not its case: "quitpeeking alex" finds Alex, while a
        // partial name gets the not-connected reply.
        Player target = sender.getServer().getPlayerExact(args[0]);
        if (target == null) {
            sender.sendMessage("El jugador " + args[0] + " no está conectado.");
            return true;
        }
        // Activity is keyed by UUID, so the typed name only serves to find the online player.
        Optional<PlayerActivity> stored = states.get(target.getUniqueId());
        if (stored.isEmpty()) {
            sender.sendMessage(target.getName() + " todavía no ha enviado ningún estado.");
            return true;
        }
        PlayerActivity activity = stored.get();
        sender.sendMessage(target.getName() + ": " + activity.state() + " (pantalla: " + activity.screen()
                + ", escribiendo: " + yesNo(activity.typing()) + ", ratón pulsado: " + yesNo(activity.mouseInput()) + ")");
        return true;
    }

    /**
     * Completes the first argument with the online names that start with what was typed.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only the first argument completes; an empty list rather than null keeps the server from
        // offering its own list of names.
        if (args.length != 1) {
            return List.of();
        }
        // Locale.ROOT keeps matching the same on servers whose default locale lowercases some
        // letters differently.
        String prefix = args[0].toLowerCase(Locale.ROOT);
        return sender.getServer().getOnlinePlayers().stream()
                .map(Player::getName)
                .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(prefix))
                .toList();
    }

    private static String yesNo(boolean value) {
        return value ? "sí" : "no";
    }
}
