/*
 * Sets up the mod's single Forge network channel and the packet types carried over it. register()
 * gives each packet class a numeric id in call order and binds its encode method, its static
 * decode function and a handler that queues the packet's handle call as main-thread work. Each
 * binding is locked to one direction. sendToServer and sendTo are the send paths for other code
 * once registration has run.
 */
package ru.selroro.net;

import java.util.Optional;
import java.util.function.Function;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class Net {
    private Net(){}

    /**
     * Both sides must hold the same value, since the two acceptance predicates below only accept a
     * peer whose protocol string equals this one.
     */
    private static final String PROTOCOL = "4";

    public static final SimpleChannel CH = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("signedsealed", "main"),
            () -> PROTOCOL,
            PROTOCOL::equals,
            PROTOCOL::equals
    );

    /**
     * Ids are handed out in registration order, so client and server must run register() with the
     * same calls in the same order or ids will map to different packet classes.
     */
    private static int nextId = 0;

    public static void register(){
        // Client -> Server
        toServer(Packets.SaveDoc.class, Packets.SaveDoc::decode);
        toServer(Packets.CoSign.class, Packets.CoSign::decode);
        toServer(Packets.Verify.class, Packets.Verify::decode);
        toServer(Packets.SubmitStamp.class, Packets.SubmitStamp::decode);
        toServer(Packets.StampRequest.class, Packets.StampRequest::decode);
        toServer(Packets.IssuePassport.class, Packets.IssuePassport::decode);
        toServer(Packets.SubmitTemplate.class, Packets.SubmitTemplate::decode);
        toServer(Packets.PlaceStamp.class, Packets.PlaceStamp::decode);
        toServer(Packets.AssetRequest.class, Packets.AssetRequest::decode);
        toServer(Packets.TemplateRequest.class, Packets.TemplateRequest::decode);
        toServer(Packets.AdminOpen.class, Packets.AdminOpen::decode);
        toServer(Packets.AdminAction.class, Packets.AdminAction::decode);

        // Server -> Client
        toClient(Packets.StampData.class, Packets.StampData::decode);
        toClient(Packets.VerifyResult.class, Packets.VerifyResult::decode);
        toClient(Packets.OpenDesigner.class, Packets.OpenDesigner::decode);
        toClient(Packets.AssetData.class, Packets.AssetData::decode);
        toClient(Packets.TemplateData.class, Packets.TemplateData::decode);
        toClient(Packets.OpenTemplateEditor.class, Packets.OpenTemplateEditor::decode);
        toClient(Packets.ViewRemote.class, Packets.ViewRemote::decode);
        toClient(Packets.AdminData.class, Packets.AdminData::decode);
    }

    private static <T extends Packets.Packet> void toServer(Class<T> cls, Function<FriendlyByteBuf, T> decoder){
        reg(cls, decoder, NetworkDirection.PLAY_TO_SERVER);
    }

    private static <T extends Packets.Packet> void toClient(Class<T> cls, Function<FriendlyByteBuf, T> decoder){
        reg(cls, decoder, NetworkDirection.PLAY_TO_CLIENT);
    }

    /**
     * Optional.of(dir) limits the message to one direction, so a packet arriving the other way is
     * not handled.
     */
    private static <T extends Packets.Packet> void reg(Class<T> cls, Function<FriendlyByteBuf, T> decoder, NetworkDirection dir){
        CH.registerMessage(
                nextId++,
                cls,
                (p, buf) -> p.encode(buf),
                decoder,
                (p, ctxSupplier) -> {
                    var ctx = ctxSupplier.get();
                    // Work is queued rather than run here because Forge calls this handler on the
                    // network thread, and game state should be changed on the main thread.
                    ctx.enqueueWork(() -> p.handle(ctx));
                    // Marked handled at once, before the queued work runs, so Forge does not treat
                    // the packet as unhandled.
                    ctx.setPacketHandled(true);
                },
                Optional.of(dir)
        );
    }

    public static void sendToServer(Packets.Packet msg){ CH.sendToServer(msg); }
    public static void sendTo(ServerPlayer p, Packets.Packet msg){ CH.send(PacketDistributor.PLAYER.with(() -> p), msg); }
}
