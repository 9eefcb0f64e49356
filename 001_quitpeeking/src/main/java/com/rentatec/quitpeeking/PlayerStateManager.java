/*
 * Keeps the latest PlayerActivity for each player UUID in a concurrent map. The inventory and
 * status listeners write to it, and the frame listener reads from it. A missing entry means normal
 * activity: get(Player) returns PlayerActivity.normal() in that case, while get(UUID) returns an
 * empty Optional.
 */
package com.rentatec.quitpeeking;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

public final class PlayerStateManager {
    private final Map<UUID, PlayerActivity> states = new ConcurrentHashMap<>();

    public PlayerActivity get(Player player) {
        return states.getOrDefault(player.getUniqueId(), PlayerActivity.normal());
    }

    public Optional<PlayerActivity> get(UUID playerId) {
        return Optional.ofNullable(states.get(playerId));
    }

    /**
     * Replaces the whole entry, so typing and mouse flags set earlier by client status messages
     * are cleared.
     */
    public void setScreen(Player player, ScreenKind screen) {
        states.put(player.getUniqueId(), new PlayerActivity(screen, false, false));
    }

    public void setClientActivity(Player player, ScreenKind screen, boolean typing, boolean mouseInput) {
        states.put(player.getUniqueId(), new PlayerActivity(screen, typing, mouseInput));
    }

    public void reset(Player player) {
        states.remove(player.getUniqueId());
    }

    public void clear() {
        states.clear();
    }
}
