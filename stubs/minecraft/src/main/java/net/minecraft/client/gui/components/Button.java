package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/** Stand-in for the game's button, built with a builder; a press runs its action. */
public class Button extends AbstractWidget {
    private final OnPress onPress;

    /** What a press does. */
    public interface OnPress {
        void onPress(Button button);
    }

    private Button(int x, int y, int width, int height, Component message, OnPress onPress) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    public static Builder builder(Component message, OnPress onPress) {
        return new Builder(message, onPress);
    }

    public void onPress() {
        onPress.onPress(this);
    }

    /** Collects the button's bounds. */
    public static final class Builder {
        private final Component message;
        private final OnPress onPress;
        private int x;
        private int y;
        /**
         * Without bounds, width and height stay 0 in this stub, while the game's builder defaults
         * them to 150 and 20.
         */
        private int width;
        private int height;

        private Builder(Component message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public Builder bounds(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        public Button build() {
            return new Button(x, y, width, height, message, onPress);
        }
    }
}
