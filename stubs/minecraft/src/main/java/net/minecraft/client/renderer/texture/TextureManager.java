package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

/** Stand-in for the game's texture manager: textures by identifier. */
public class TextureManager {
    private final Map<Identifier, DynamicTexture> textures = new HashMap<>();

    public void register(Identifier id, DynamicTexture texture) {
        textures.put(id, texture);
    }

    public void release(Identifier id) {
        DynamicTexture texture = textures.remove(id);
        if (texture != null) {
            texture.getPixels().close();
        }
    }

    public DynamicTexture getTexture(Identifier id) {
        // An unknown id gives null here, while the game's manager loads a texture for it.
        return textures.get(id);
    }
}
