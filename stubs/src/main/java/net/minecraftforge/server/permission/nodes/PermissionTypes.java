// Stand-in for Forge (not the real game): the permission value types the mod uses.
package net.minecraftforge.server.permission.nodes;

public final class PermissionTypes {
    public static final PermissionType<Boolean> BOOLEAN = new PermissionType<>();

    private PermissionTypes() {}
}
