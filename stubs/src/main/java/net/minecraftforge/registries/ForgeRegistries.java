// Stand-in for Forge (not the real game): the game registries the mod uses.
package net.minecraftforge.registries;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;

public class ForgeRegistries {
    public static final IForgeRegistry<Item> ITEMS = ForgeRegistry.of(Registries.ITEM);

    /** Stand-in convenience: the creative tab registry (vanilla-keyed, no Forge field of its own). */
    public static IForgeRegistry<CreativeModeTab> creativeTabs() { return ForgeRegistry.of(Registries.f_279569_); }

    private ForgeRegistries() {}
}
