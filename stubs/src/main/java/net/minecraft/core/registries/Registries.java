// Stand-in for Minecraft (not the real game): keys of the registries the mod registers into.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;

public class Registries {
    /** CREATIVE_MODE_TAB */
    public static final ResourceKey<Registry<CreativeModeTab>> f_279569_ =
            ResourceKey.createRegistryKey(new ResourceLocation("minecraft", "creative_mode_tab"));
    /** The item registry's key (plain name; the stand-in's ForgeRegistries.ITEMS uses it). */
    public static final ResourceKey<Registry<Item>> ITEM =
            ResourceKey.createRegistryKey(new ResourceLocation("minecraft", "item"));

    private Registries() {}
}
