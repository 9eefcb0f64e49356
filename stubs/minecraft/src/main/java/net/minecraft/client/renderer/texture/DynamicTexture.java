package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.function.Supplier;

/** Stand-in for a texture whose pixels the mod replaces. */
public class DynamicTexture {
    private NativeImage pixels;

    public DynamicTexture(Supplier<String> label, NativeImage pixels) {
        this.pixels = pixels;
    }

    public NativeImage getPixels() {
        return pixels;
    }

    public void setPixels(NativeImage pixels) {
        this.pixels.close();
        this.pixels = pixels;
    }

    /**
     * Empty in this stub; the game's texture sends its pixels to the GPU.
     */
    public void upload() {
    }
}
