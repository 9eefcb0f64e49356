package com.rentatec.quitpeeking.client.mixin;

import com.rentatec.quitpeeking.client.ScreenFrameCapture;

import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Captures the open screen once per frame, after the game has drawn it.
 */
@Mixin(GameRenderer.class)
public abstract class GameRendererMixin {

    /**
     * At TAIL the world and any open screen are already drawn, so the capture sees the finished
     * frame.
     */
    @Inject(method = "render", at = @At("TAIL"))
    private void qp$afterRender(CallbackInfo callback) {
        ScreenFrameCapture.afterRender();
    }
}
