package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;

import java.awt.image.BufferedImage;
import java.util.function.Consumer;

/** Stand-in for the game's screenshot: hands a copy of the target's pixels to the callback. */
public final class Screenshot {
    private Screenshot() {
    }

    public static void takeScreenshot(RenderTarget target, Consumer<NativeImage> callback) {
        BufferedImage copy = new BufferedImage(target.width, target.height, BufferedImage.TYPE_INT_ARGB);
        copy.getGraphics().drawImage(target.pixels(), 0, 0, null);
        // Calls back now; the game, later.
        callback.accept(new NativeImage(copy));
    }
}
