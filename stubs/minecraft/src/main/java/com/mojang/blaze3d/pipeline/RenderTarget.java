package com.mojang.blaze3d.pipeline;

import java.awt.image.BufferedImage;

/** Stand-in for the game's frame buffer: its pixels, which the host draws into. */
public class RenderTarget {
    public final int width;
    public final int height;
    private final BufferedImage pixels;

    public RenderTarget(int width, int height) {
        this.width = width;
        this.height = height;
        this.pixels = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    }

    /** The frame's pixels; the host draws the screen into them. */
    public BufferedImage pixels() {
        return pixels;
    }
}
