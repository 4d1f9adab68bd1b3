// Stand-in for Forge (not the real game): a named permission ("modid.name") with a default resolver.
package net.minecraftforge.server.permission.nodes;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import org.jetbrains.annotations.Nullable;

public final class PermissionNode<T> {
    private final String nodeName;
    private final PermissionResolver<T> defaultResolver;

    /**
     * Type and dynamics are ignored here, while Forge's node stores them for getType and
     * getDynamics.
     */
    public PermissionNode(String modID, String nodeName, PermissionType<T> type,
                          PermissionResolver<T> defaultResolver, PermissionDynamicContextKey<?>... dynamics) {
        this.nodeName = modID + "." + nodeName;
        this.defaultResolver = defaultResolver;
    }

    public String getNodeName() { return nodeName; }

    public PermissionResolver<T> getDefaultResolver() { return defaultResolver; }

    @Override
    public String toString() { return nodeName; }

    @FunctionalInterface
    public interface PermissionResolver<T> {
        T resolve(@Nullable ServerPlayer player, UUID playerUUID, PermissionDynamicContext<?>... context);
    }
}
