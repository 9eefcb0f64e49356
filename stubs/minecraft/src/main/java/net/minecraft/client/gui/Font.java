package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

/** Stand-in for the game font: every character is 6 GUI units wide. */
public class Font {
    public int width(Component text) {
        // Six per character, unlike the game.
        return text.getString().length() * 6;
    }
}
