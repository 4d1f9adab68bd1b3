// Stand-in for Forge (not the real game): the value type of a permission node.
package net.minecraftforge.server.permission.nodes;

public final class PermissionType<T> {
}
