// Stand-in for Forge (not the real game): creates the mod's network channels and keeps them for the host.
package net.minecraftforge.network;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.simple.SimpleChannel;

public class NetworkRegistry {
    private static final List<SimpleChannel> CHANNELS = new CopyOnWriteArrayList<>();

    private NetworkRegistry() {}

    /** Client and server of the stand-in run the same build: the channel works if both sides accept its version. */
    public static SimpleChannel newSimpleChannel(ResourceLocation name, Supplier<String> networkProtocolVersion,
                                                 Predicate<String> clientAcceptedVersions,
                                                 Predicate<String> serverAcceptedVersions) {
        for (SimpleChannel c : CHANNELS)
            if (c.getName().equals(name)) throw new IllegalArgumentException("network channel " + name + " already exists");
        String version = networkProtocolVersion.get();
        boolean accepted = clientAcceptedVersions.test(version) && serverAcceptedVersions.test(version);
        SimpleChannel channel = new SimpleChannel(name, version, accepted);
        CHANNELS.add(channel);
        return channel;
    }

    /** Every channel created so far. */
    public static List<SimpleChannel> channels() { return List.copyOf(CHANNELS); }
}
