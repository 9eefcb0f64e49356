package com.rentatec.quitpeeking.client.mixin;

import com.rentatec.quitpeeking.client.ScreenFrameCapture;

import net.minecraft.client.gui.render.GuiRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hands every GUI renderer that has drawn to the capture, which takes a frame only when it is
 * SpatialGUI's.
 */
@Mixin(GuiRenderer.class)
public abstract class GuiRendererMixin {

    /**
     * Runs after every GUI renderer's pass; passing this lets the capture check whether it is
     * SpatialGUI's own renderer.
     */
    @Inject(method = "render", at = @At("TAIL"))
    private void qp$afterSpatialGuiRender(CallbackInfo callback) {
        ScreenFrameCapture.afterSpatialGuiRender(this);
    }
}
