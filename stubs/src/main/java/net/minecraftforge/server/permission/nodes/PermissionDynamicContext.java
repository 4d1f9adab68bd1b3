// Stand-in for Forge (not the real game): extra context for a permission check (the mod passes none).
package net.minecraftforge.server.permission.nodes;

public class PermissionDynamicContext<T> {
}
