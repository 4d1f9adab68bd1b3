// Stand-in for Forge (not the real game): a handle to a registry entry that exists once the registry event ran.
package net.minecraftforge.registries;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

public final class RegistryObject<T> implements Supplier<T> {
    private final ResourceLocation id;
    private T value;

    RegistryObject(ResourceLocation id) { this.id = id; }

    void bind(T value) { this.value = value; }

    /** The entry; throws before registration. */
    @Override
    public T get() {
        T v = value;
        if (v == null) throw new IllegalStateException("Registry Object not present: " + id);
        return v;
    }

    public ResourceLocation getId() { return id; }

    @Override
    public String toString() { return "RegistryObject[" + id + (value == null ? ", unbound]" : "]"); }
}
