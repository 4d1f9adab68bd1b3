/*
 * Client-side entry points that open the mod's screens and route incoming data into the client
 * caches or into the screen that is already open. Screens tied to a hand are built from the item
 * in that hand and skip opening when there is no local player. Stamp data goes to StampCache, and
 * asset and template data go to PassportCache. Verify results and admin data prefer to update an
 * open screen of the matching type. Otherwise verify lines fall back to chat, and admin data opens
 * a fresh AdminScreen.
 */
package ru.selroro.client;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import ru.selroro.L;
import ru.selroro.client.screen.AdminScreen;
import ru.selroro.client.screen.DocumentScreen;
import ru.selroro.client.screen.PassportScreen;
import ru.selroro.client.screen.PassportTemplateScreen;
import ru.selroro.client.screen.RemoteViewScreen;
import ru.selroro.client.screen.StampDesignerScreen;
import ru.selroro.client.screen.ViewerScreen;
import ru.selroro.data.NbtCodec;
import ru.selroro.model.PassportTemplate;
import ru.selroro.model.StampModel;
import ru.selroro.net.Packets;

public final class ClientHooks {
    private ClientHooks() {}

    public static void openDocument(InteractionHand hand) {
        Minecraft mc = Minecraft.m_91087_();
        // With no local player nothing opens; openPassport uses the same guard.
        if (mc.f_91074_ == null) return;
        ItemStack stack = mc.f_91074_.m_21120_(hand);
        mc.m_91152_(new DocumentScreen(hand, stack));
    }

    public static void openDesigner() {
        Minecraft.m_91087_().m_91152_(new StampDesignerScreen());
    }

    public static void onStampData(String id, boolean exists, StampModel stamp, byte[] png) {
        StampCache.INSTANCE.put(id, exists, stamp, png);
    }

    public static void onVerifyResult(int status, List<String> lines) {
        Minecraft mc = Minecraft.m_91087_();
        // When a ViewerScreen is open it takes the result instead of chat. When neither that
        // screen nor a player exists, the lines are dropped.
        if (mc.f_91080_ instanceof ViewerScreen vs) {
            vs.setVerify(status, lines);
        } else if (mc.f_91074_ != null) {
            for (String l : lines) {
                mc.f_91074_.m_213846_(Component.m_237113_(L.t(l)));
            }
        }
    }

    public static void openPassport(InteractionHand hand) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        mc.m_91152_(new PassportScreen(hand, mc.f_91074_.m_21120_(hand)));
    }

    public static void openTemplateEditor(String preset) {
        Minecraft.m_91087_().m_91152_(new PassportTemplateScreen(preset));
    }

    public static void onAssetData(String id, boolean exists, byte[] png) {
        PassportCache.INSTANCE.putAsset(id, exists, png);
    }

    public static void onTemplateData(String id, boolean exists, PassportTemplate t) {
        PassportCache.INSTANCE.putTemplate(id, exists, t);
    }

    public static void onAdminData(Packets.AdminData d) {
        Minecraft mc = Minecraft.m_91087_();
        // An open AdminScreen is updated in place rather than replaced, so its current state
        // carries over to the new data.
        if (mc.f_91080_ instanceof AdminScreen as) {
            as.update(d);
        } else {
            mc.m_91152_(new AdminScreen(d));
        }
    }

    public static void onViewRemote(boolean passport, CompoundTag tag, int status, List<String> lines, String from) {
        // Only passport tags are decoded, and only to get the photo id, which is passed to
        // PassportCache.forgetMissing before the remote view opens. Non-passport tags skip
        // decoding entirely.
        if (passport) {
            PassportCache.INSTANCE.forgetMissing(
                    NbtCodec.readPass(tag).photo);
        }
        Minecraft.m_91087_().m_91152_(
                new RemoteViewScreen(passport, tag, status, lines, from));
    }
}
