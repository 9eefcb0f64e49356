package net.minecraft.client.renderer.texture;

/** Stand-in for the game's overlay texture: no overlay. */
public final class OverlayTexture {
    /**
     * The game's is nonzero.
     */
    public static final int NO_OVERLAY = 0;

    private OverlayTexture() {
    }
}
