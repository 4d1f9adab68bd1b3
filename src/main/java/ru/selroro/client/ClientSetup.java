/*
 * Sets up client-only hooks. On the mod bus it registers an admin key mapping, default K, and an
 * "issued" item property on the document item for model overrides. On the Forge bus it turns admin
 * key presses into AdminOpen requests with an empty string, and it clears StampCache and
 * PassportCache when the player logs out, so cached data never outlives a world session.
 */
package ru.selroro.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import org.lwjgl.glfw.GLFW;

import ru.selroro.ModItems;
import ru.selroro.SelroRo;
import ru.selroro.data.NbtCodec;
import ru.selroro.net.Net;
import ru.selroro.net.Packets;

public final class ClientSetup {
    private ClientSetup() {}

    public static final KeyMapping ADMIN_KEY = new KeyMapping(
            "key.signedsealed.admin", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_K,
            "key.categories.signedsealed");

    @Mod.EventBusSubscriber(modid = SelroRo.MODID, bus = Mod.EventBusSubscriber.Bus.MOD,
            value = Dist.CLIENT)
    public static final class ModBus {
        @SubscribeEvent
        public static void onKeys(RegisterKeyMappingsEvent event) {
            event.register(ADMIN_KEY);
        }

        @SubscribeEvent
        public static void onClientSetup(FMLClientSetupEvent event) {
            // The property is registered through enqueueWork so it runs on the main thread rather
            // than on the parallel setup thread that fires this event.
            event.enqueueWork(() -> ItemProperties.register(ModItems.DOCUMENT.get(),
                    new ResourceLocation(SelroRo.MODID, "issued"),
                    (stack, level, entity, seed) -> {
                        CompoundTag tag = stack.m_41737_(NbtCodec.DOC_TAG);
                        // A missing tag and a tag whose Issued is false both give 0.0F.
                        return tag != null && tag.m_128471_("Issued") ? 1.0F : 0.0F;
                    }));
        }
    }

    @Mod.EventBusSubscriber(modid = SelroRo.MODID, bus = Mod.EventBusSubscriber.Bus.FORGE,
            value = Dist.CLIENT)
    public static final class ForgeBus {
        @SubscribeEvent
        public static void onTick(TickEvent.ClientTickEvent event) {
            // Only the END phase is handled, so the check runs once per tick instead of twice.
            if (event.phase != TickEvent.Phase.END) return;
            // The loop repeats until the mapping stops reporting a press, so several presses
            // within one tick each send one packet. Presses made while there is no player are
            // still drained, just without sending anything.
            while (ADMIN_KEY.m_90859_()) {
                if (Minecraft.m_91087_().f_91074_ != null) {
                    Net.sendToServer(new Packets.AdminOpen(""));
                }
            }
        }

        // при выходе из мира сбрасываем клиентские кэши
        @SubscribeEvent
        public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
            StampCache.INSTANCE.clear();
            PassportCache.INSTANCE.clear();
        }
    }
}
