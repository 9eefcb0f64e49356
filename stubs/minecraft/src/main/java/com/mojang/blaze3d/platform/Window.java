package com.mojang.blaze3d.platform;

/** Stand-in for the game window: its size in pixels and the GUI scale. */
public class Window {
    private final int screenWidth;
    private final int screenHeight;
    private final int guiScale;

    public Window(int screenWidth, int screenHeight, int guiScale) {
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.guiScale = guiScale;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public int getGuiScaledWidth() {
        return (int) Math.ceil(screenWidth / (double) guiScale);
    }

    public int getGuiScaledHeight() {
        return (int) Math.ceil(screenHeight / (double) guiScale);
    }
}
