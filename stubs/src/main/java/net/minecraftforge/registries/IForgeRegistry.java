// Stand-in for Forge (not the real game): read view of a registry (id <-> value).
package net.minecraftforge.registries;

import java.util.Collection;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import org.jetbrains.annotations.Nullable;

public interface IForgeRegistry<V> extends Iterable<V> {
    ResourceKey<Registry<V>> getRegistryKey();

    @Nullable V getValue(ResourceLocation id);

    /** Values in registration order. */
    Collection<V> getValues();

    Set<ResourceLocation> getKeys();
}
