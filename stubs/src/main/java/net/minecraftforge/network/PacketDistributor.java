// Stand-in for Forge (not the real game): picks the receivers of a server-to-client packet.
package net.minecraftforge.network;

import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;

public class PacketDistributor<T> {
    /** One player. */
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>("PLAYER");

    private final String name;

    private PacketDistributor(String name) { this.name = name; }

    public PacketTarget with(Supplier<T> input) { return new PacketTarget(this, input); }

    @Override
    public String toString() { return name; }

    public static final class PacketTarget {
        private final PacketDistributor<?> distributor;
        private final Supplier<?> input;

        private PacketTarget(PacketDistributor<?> distributor, Supplier<?> input) {
            this.distributor = distributor;
            this.input = input;
        }

        public PacketDistributor<?> getDistributor() { return distributor; }

        /** The target the distributor was given (the ServerPlayer for PLAYER). */
        public Object getInput() { return input.get(); }
    }
}
