// Stand-in for Forge (not the real game): names a kind of extra context a permission check may receive.
package net.minecraftforge.server.permission.nodes;

import java.util.function.Function;

public record PermissionDynamicContextKey<T>(Class<T> typeToken, String name, Function<T, String> serializer) {
    public PermissionDynamicContext<T> createContext(T value) { return new PermissionDynamicContext<>(this, value); }
}
