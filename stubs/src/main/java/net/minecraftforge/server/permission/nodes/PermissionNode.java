// Stand-in for Forge (not the real game): a named permission ("modid.name") with a value type and a default resolver.
package net.minecraftforge.server.permission.nodes;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import org.jetbrains.annotations.Nullable;

public final class PermissionNode<T> {
    private final String nodeName;
    private final PermissionType<T> type;
    private final PermissionResolver<T> defaultResolver;
    private final List<PermissionDynamicContextKey<?>> dynamics;

    public PermissionNode(String modID, String nodeName, PermissionType<T> type,
                          PermissionResolver<T> defaultResolver, PermissionDynamicContextKey<?>... dynamics) {
        this.nodeName = modID + "." + nodeName;
        this.type = type;
        this.defaultResolver = defaultResolver;
        this.dynamics = List.of(dynamics);
    }

    public String getNodeName() { return nodeName; }

    public PermissionType<T> getType() { return type; }

    public PermissionResolver<T> getDefaultResolver() { return defaultResolver; }

    public List<PermissionDynamicContextKey<?>> getDynamics() { return dynamics; }

    @Override
    public String toString() { return nodeName; }

    @FunctionalInterface
    public interface PermissionResolver<T> {
        T resolve(@Nullable ServerPlayer player, UUID playerUUID, PermissionDynamicContext<?>... context);
    }
}
