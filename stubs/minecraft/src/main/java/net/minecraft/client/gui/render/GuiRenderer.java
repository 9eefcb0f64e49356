package net.minecraft.client.gui.render;

/** Stand-in for the game's GUI renderer, the class a render mixin targets. */
public class GuiRenderer {
}
