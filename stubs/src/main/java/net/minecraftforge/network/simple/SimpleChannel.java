// Stand-in for Forge (not the real game): a packet channel; encodes to bytes, checks direction, decodes and runs handlers in-process.
package net.minecraftforge.network.simple;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import standin.Loop;

/**
 * Delivers each message inside one process. sendToServer and send encode the message to bytes,
 * then at once decode it and run its handler on the calling thread. Forge instead sends the bytes
 * over the connection and runs handlers on the network thread.
 */
public class SimpleChannel {
    private record Registration<M>(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
                                   Function<FriendlyByteBuf, M> decoder,
                                   BiConsumer<M, Supplier<NetworkEvent.Context>> handler,
                                   Optional<NetworkDirection> direction) {}

    private final ResourceLocation name;
    private final String version;
    private final boolean accepted;
    private final Map<Integer, Registration<?>> byIndex = new LinkedHashMap<>();
    private final Map<Class<?>, Registration<?>> byType = new LinkedHashMap<>();

    public SimpleChannel(ResourceLocation name, String version, boolean accepted) {
        this.name = name;
        this.version = version;
        this.accepted = accepted;
    }

    public ResourceLocation getName() { return name; }

    /** Number of registered message types. */
    public int messageCount() { return byIndex.size(); }

    public <MSG> void registerMessage(int index, Class<MSG> messageType, BiConsumer<MSG, FriendlyByteBuf> encoder,
                                      Function<FriendlyByteBuf, MSG> decoder,
                                      BiConsumer<MSG, Supplier<NetworkEvent.Context>> messageConsumer,
                                      Optional<NetworkDirection> networkDirection) {
        if (index < 0 || index > 255) throw new IllegalArgumentException("message index " + index + " out of 0..255");
        if (byIndex.containsKey(index))
            throw new IllegalArgumentException("message index " + index + " already used by " + byIndex.get(index).type().getName());
        if (byType.containsKey(messageType))
            throw new IllegalArgumentException("message type " + messageType.getName() + " registered twice");
        Registration<MSG> r = new Registration<>(index, messageType, encoder, decoder, messageConsumer, networkDirection);
        byIndex.put(index, r);
        byType.put(messageType, r);
    }

    /** From the local client to the server, as Loop.localPlayer. */
    public <MSG> void sendToServer(MSG message) {
        ServerPlayer sender = Loop.localPlayer;
        if (sender == null) {
            Loop.print("[net] dropped " + message.getClass().getSimpleName() + " to the server (no local player)");
            return;
        }
        byte[] bytes = encode(message);
        if (bytes != null) receive(bytes, NetworkDirection.PLAY_TO_SERVER, sender);
    }

    /** From the server to the target; only the local client is connected. */
    public <MSG> void send(PacketDistributor.PacketTarget target, MSG message) {
        // Only PacketDistributor.PLAYER is accepted here, and any other target throws, while Forge
        // can also send to all players, a dimension, entity trackers and more.
        if (target.getDistributor() != PacketDistributor.PLAYER)
            throw new UnsupportedOperationException("stand-in supports only PacketDistributor.PLAYER");
        ServerPlayer to = (ServerPlayer) target.getInput();
        if (to == null || to != Loop.localPlayer) {
            Loop.print("[net] dropped " + message.getClass().getSimpleName() + " to "
                    + (to == null ? "nobody" : to.m_36316_().getName()) + " (not the local client)");
            return;
        }
        byte[] bytes = encode(message);
        if (bytes != null) receive(bytes, NetworkDirection.PLAY_TO_CLIENT, to);
    }

    @SuppressWarnings("unchecked")
    private <MSG> byte[] encode(MSG message) {
        Registration<MSG> r = (Registration<MSG>) byType.get(message.getClass());
        if (r == null) throw new IllegalArgumentException("unregistered message type " + message.getClass().getName());
        // Here a refused protocol version drops each message one by one, whereas in Forge a
        // mismatched channel keeps the client from connecting at all.
        if (!accepted) {
            Loop.print("[net] dropped " + r.type().getSimpleName() + ": channel " + name + " refused protocol " + version);
            return null;
        }
        FriendlyByteBuf buf = new FriendlyByteBuf();
        buf.writeByte(r.index());
        r.encoder().accept(message, buf);
        return buf.readableCopy();
    }

    /** The receiving side: index, registration, direction check, decode, handler with a Context. */
    @SuppressWarnings("unchecked")
    private <MSG> void receive(byte[] bytes, NetworkDirection dir, ServerPlayer player) {
        FriendlyByteBuf buf = new FriendlyByteBuf(bytes);
        int index = buf.readUnsignedByte();
        Registration<MSG> r = (Registration<MSG>) byIndex.get(index);
        if (r == null) {
            Loop.print("[net] refused unknown message index " + index + " on " + name);
            return;
        }
        String simple = r.type().getSimpleName();
        if (r.direction().isPresent() && r.direction().get() != dir) {
            Loop.print("[net] refused " + simple + ": wrong direction");
            return;
        }
        MSG msg;
        try {
            msg = r.decoder().apply(buf);
        } catch (RuntimeException e) {
            Loop.print("[net] refused " + simple + ": cannot decode (" + e.getMessage() + ")");
            return;
        }
        if (buf.isReadable())
            Loop.print("[net] " + simple + ": " + buf.readableBytes() + " byte(s) left unread after decoding");
        String who = player.m_36316_().getName();
        boolean toServer = dir == NetworkDirection.PLAY_TO_SERVER;
        Loop.print(toServer ? "[net] C->S " + simple + " from " + who : "[net] S->C " + simple + " to " + who);
        NetworkEvent.Context ctx = new NetworkEvent.Context(dir, toServer ? player : null, simple);
        r.handler().accept(msg, () -> ctx);
    }
}
