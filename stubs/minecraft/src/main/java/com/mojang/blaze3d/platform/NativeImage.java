package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/** Stand-in for the game's native image: ARGB pixels in memory, read through ImageIO. */
public class NativeImage implements AutoCloseable {
    private BufferedImage image;

    public NativeImage(BufferedImage image) {
        this.image = image;
    }

    public static NativeImage read(byte[] bytes) throws IOException {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
        if (image == null) {
            throw new IOException("Unreadable image");
        }
        return new NativeImage(image);
    }

    public int getWidth() {
        return image.getWidth();
    }

    public int getHeight() {
        return image.getHeight();
    }

    public int getPixel(int x, int y) {
        return image.getRGB(x, y);
    }

    @Override
    public void close() {
        // Only drops the image reference, whereas the game's NativeImage frees its native pixel
        // memory here.
        image = null;
    }
}
