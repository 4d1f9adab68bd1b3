// Stand-in for Minecraft (not the real game): a key naming an entry (or a registry) inside a registry.
package net.minecraft.resources;

import net.minecraft.core.Registry;

public final class ResourceKey<T> {
    private static final ResourceLocation ROOT = new ResourceLocation("minecraft", "root");

    private final ResourceLocation registryName;
    private final ResourceLocation location;

    private ResourceKey(ResourceLocation registryName, ResourceLocation location) {
        this.registryName = registryName;
        this.location = location;
    }

    /** The key of a registry itself ("minecraft:root" / name). */
    public static <T> ResourceKey<Registry<T>> createRegistryKey(ResourceLocation name) {
        return new ResourceKey<>(ROOT, name);
    }

    public ResourceLocation location() { return location; }

    @Override
    public boolean equals(Object o) {
        return o instanceof ResourceKey<?> k && k.registryName.equals(registryName) && k.location.equals(location);
    }

    @Override
    public int hashCode() { return registryName.hashCode() * 31 + location.hashCode(); }

    @Override
    public String toString() { return "ResourceKey[" + registryName + " / " + location + "]"; }
}
