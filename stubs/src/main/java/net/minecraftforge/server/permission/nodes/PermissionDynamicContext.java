// Stand-in for Forge (not the real game): one piece of extra context (key and value) for a permission check.
package net.minecraftforge.server.permission.nodes;

public class PermissionDynamicContext<T> {
    private final PermissionDynamicContextKey<T> key;
    private final T value;

    public PermissionDynamicContext(PermissionDynamicContextKey<T> key, T value) {
        this.key = key;
        this.value = value;
    }

    public PermissionDynamicContextKey<T> getDynamic() { return key; }

    public T getValue() { return value; }
}
