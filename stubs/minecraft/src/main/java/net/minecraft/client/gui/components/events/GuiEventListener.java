package net.minecraft.client.gui.components.events;

/** Stand-in for the game's GUI element type. */
public interface GuiEventListener {
}
