package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

/** Stand-in for the game's GUI drawing: keeps the text drawn. */
public class GuiGraphicsExtractor {
    private final List<String> texts = new ArrayList<>();

    public void centeredText(Font font, Component text, int x, int y, int color) {
        // Keeps only the text.
        texts.add(text.getString());
    }

    public List<String> texts() {
        return texts;
    }
}
