package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Stand-in for a container screen: a panel of imageWidth x imageHeight centred on the screen. */
public abstract class AbstractContainerScreen<T> extends Screen {
    protected int imageWidth = 176;
    protected int imageHeight = 166;
    protected int leftPos;
    protected int topPos;

    protected AbstractContainerScreen(Component title) {
        super(title);
    }

    @Override
    protected void init() {
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;
    }
}
