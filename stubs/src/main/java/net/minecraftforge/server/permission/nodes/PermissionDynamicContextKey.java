// Stand-in for Forge (not the real game): names a kind of extra context a permission check may receive.
package net.minecraftforge.server.permission.nodes;

public final class PermissionDynamicContextKey<T> {
}
