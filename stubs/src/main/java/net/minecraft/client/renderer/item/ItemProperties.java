// Stand-in for Minecraft (not the real game): registered item model properties, evaluated for the host's inventory listing.
package net.minecraft.client.renderer.item;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class ItemProperties {
    private static final Map<Item, Map<ResourceLocation, ItemPropertyFunction>> PROPERTIES = new LinkedHashMap<>();

    private ItemProperties() {}

    /** Forge's public register: one property of one item. */
    public static synchronized void register(Item item, ResourceLocation name, ItemPropertyFunction fn) {
        PROPERTIES.computeIfAbsent(item, k -> new LinkedHashMap<>()).put(name, fn);
    }

    /** The value of every property registered for the stack's item (empty map if none), in registration order.
     *  Evaluated as the game would to pick the model: client level and local player of the Minecraft instance, seed 0. */
    public static Map<ResourceLocation, Float> valuesOf(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return Collections.emptyMap();
        Map<ResourceLocation, ItemPropertyFunction> fns;
        synchronized (ItemProperties.class) {
            Map<ResourceLocation, ItemPropertyFunction> m = PROPERTIES.get(stack.m_41720_());
            if (m == null) return Collections.emptyMap();
            fns = new LinkedHashMap<>(m);
        }
        Minecraft mc = Minecraft.standinInstanceOrNull();
        Map<ResourceLocation, Float> out = new LinkedHashMap<>();
        for (Map.Entry<ResourceLocation, ItemPropertyFunction> e : fns.entrySet()) {
            out.put(e.getKey(), e.getValue().call(stack, mc == null ? null : mc.f_91073_, mc == null ? null : mc.f_91074_, 0));
        }
        return out;
    }
}
