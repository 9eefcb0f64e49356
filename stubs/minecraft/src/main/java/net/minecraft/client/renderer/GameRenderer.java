package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.Camera;

/** Stand-in for the game renderer: the main frame buffer and the camera. */
public class GameRenderer {
    private final RenderTarget mainRenderTarget;
    private final Camera mainCamera = new Camera();

    public GameRenderer(int width, int height) {
        mainRenderTarget = new RenderTarget(width, height);
    }

    public RenderTarget mainRenderTarget() {
        return mainRenderTarget;
    }

    public Camera mainCamera() {
        return mainCamera;
    }
}
