package net.fabricmc.fabric.api.client.rendering.v1.level;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.LevelRenderState;
import net.minecraft.world.phys.Vec3;

/** Stand-in for Fabric's level render context: camera-relative pose stack, state and submissions. */
public class LevelRenderContext {
    private final PoseStack poseStack = new PoseStack();
    private final LevelRenderState levelState = new LevelRenderState();
    private final SubmitNodeCollector submitNodeCollector = new SubmitNodeCollector();

    public LevelRenderContext(Vec3 cameraPos) {
        levelState.cameraRenderState.pos = cameraPos;
    }

    public PoseStack poseStack() {
        return poseStack;
    }

    public LevelRenderState levelState() {
        return levelState;
    }

    public SubmitNodeCollector submitNodeCollector() {
        return submitNodeCollector;
    }
}
