// Stand-in for Minecraft (not the real game): keeps registered dynamic textures by id (minecraft:dynamic/<name>_<n>).
package net.minecraft.client.renderer.texture;

import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, DynamicTexture> textures = new LinkedHashMap<>();
    private final Map<String, Integer> counters = new HashMap<>();

    /** register(name, texture): a new id per call, n counting from 1 per name. */
    public synchronized ResourceLocation m_118490_(String name, DynamicTexture texture) {
        int n = counters.merge(name, 1, Integer::sum);
        ResourceLocation id = new ResourceLocation("minecraft", "dynamic/" + name + "_" + n);
        textures.put(id, texture);
        return id;
    }

    /** release: removes and closes the texture. */
    public synchronized void m_118513_(ResourceLocation id) {
        DynamicTexture t = textures.remove(id);
        if (t != null) t.close();
    }

    /** The uploaded image of a registered texture, or null if unknown/closed. */
    public synchronized BufferedImage standinImage(ResourceLocation id) {
        DynamicTexture t = textures.get(id);
        return t == null ? null : t.standinUploaded();
    }
}
