package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

/** Stand-in for a game screen: title, size, widgets; opened by Minecraft.setScreenAndShow. */
public abstract class Screen {
    protected final Component title;
    public int width;
    public int height;
    protected Minecraft minecraft;
    protected Font font;
    private final List<GuiEventListener> children = new ArrayList<>();

    protected Screen(Component title) {
        this.title = title;
    }

    /** Sizes the screen and builds its widgets. */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        children.clear();
        init();
    }

    protected void init() {
    }

    public List<GuiEventListener> children() {
        return children;
    }

    protected <T extends GuiEventListener> T addRenderableWidget(T widget) {
        // This stub keeps the widget only in children, while the game's screen also lists it for
        // rendering and narration.
        children.add(widget);
        return widget;
    }

    public boolean isPauseScreen() {
        return true;
    }

    public Component getTitle() {
        return title;
    }

    /** Draws the widgets' labels. */
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Only the labels are recorded as text here; the game's screen draws the widgets
        // themselves.
        for (GuiEventListener child : children) {
            if (child instanceof AbstractWidget widget) {
                graphics.centeredText(font, widget.getMessage(), widget.getX() + widget.getWidth() / 2, widget.getY(), -1);
            }
        }
    }

    public void onClose() {
        minecraft.setScreenAndShow(null);
    }
}
