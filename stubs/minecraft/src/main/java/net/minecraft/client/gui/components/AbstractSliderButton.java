package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/** Stand-in for the game's slider: a value from 0 to 1 that a player drags. */
public abstract class AbstractSliderButton extends AbstractWidget {
    protected double value;

    protected AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();

    /** A player's drag to the cursor's x: sets the value, applies it when it changed, relabels. */
    public void onDrag(double mouseX) {
        double previous = value;
        value = Math.max(0, Math.min(1, (mouseX - (getX() + 4)) / (getWidth() - 8)));
        if (value != previous) {
            applyValue();
        }
        updateMessage();
    }
}
