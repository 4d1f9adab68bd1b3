// Stand-in for Forge (not the real game): a registry of id -> value in registration order; one per registry key.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;

/**
 * Keeps only the two id/value maps, with no numeric ids, aliases, default entry or freezing,
 * unlike Forge's ForgeRegistry. So getValue gives null for an unknown id, where Forge's item
 * registry gives its default entry, air.
 */
public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private static final Map<ResourceKey<?>, ForgeRegistry<?>> ALL = new LinkedHashMap<>();

    private final ResourceKey<Registry<V>> key;
    private final Map<ResourceLocation, V> byId = new LinkedHashMap<>();
    private final Map<V, ResourceLocation> byValue = new IdentityHashMap<>();

    private ForgeRegistry(ResourceKey<Registry<V>> key) { this.key = key; }

    /** The registry for a key, created on first use. */
    @SuppressWarnings("unchecked")
    public static synchronized <V> ForgeRegistry<V> of(ResourceKey<? extends Registry<V>> key) {
        return (ForgeRegistry<V>) ALL.computeIfAbsent(key, k -> new ForgeRegistry<>((ResourceKey<Registry<V>>) key));
    }

    /** Every registry made so far, in creation order. */
    public static synchronized List<ForgeRegistry<?>> all() { return new ArrayList<>(ALL.values()); }

    /** Adds an entry; ids are unique. Items and creative tabs learn their id. */
    public synchronized void register(ResourceLocation id, V value) {
        if (byId.containsKey(id)) throw new IllegalArgumentException("duplicate registry id " + id + " in " + key.location());
        if (byValue.containsKey(value)) throw new IllegalArgumentException("value registered twice: " + id + " and " + byValue.get(value));
        byId.put(id, value);
        byValue.put(value, id);
        if (value instanceof Item item) item.setId(id);
        if (value instanceof CreativeModeTab tab) tab.setId(id);
    }

    @Override public ResourceKey<Registry<V>> getRegistryKey() { return key; }
    @Override public synchronized V getValue(ResourceLocation id) { return byId.get(id); }
    @Override public synchronized Collection<V> getValues() { return Collections.unmodifiableList(new ArrayList<>(byId.values())); }
    @Override public synchronized Set<ResourceLocation> getKeys() { return Collections.unmodifiableSet(new java.util.LinkedHashSet<>(byId.keySet())); }
    @Override public Iterator<V> iterator() { return getValues().iterator(); }

    @Override public String toString() { return "Registry[" + key.location() + ", " + byId.size() + " entries]"; }
}
