package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

/** Stand-in for a render type: its name and texture. */
public record RenderType(String name, Identifier texture) {
}
