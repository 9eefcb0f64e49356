package net.fabricmc.fabric.api.client.rendering.v1.level;

import net.fabricmc.fabric.api.event.Event;

/** Stand-in for Fabric's level render events. */
public final class LevelRenderEvents {
    public static final Event<CollectSubmits> COLLECT_SUBMITS = new Event<>(handlers -> context -> handlers.forEach(handler -> handler.collectSubmits(context)));

    private LevelRenderEvents() {
    }

    /** Runs while the level's draw calls are collected. */
    public interface CollectSubmits {
        void collectSubmits(LevelRenderContext context);
    }
}
