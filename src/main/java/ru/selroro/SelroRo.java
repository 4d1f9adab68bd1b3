/*
 * Mod entry point: the constructor attaches the item and creative-tab registers to the mod bus,
 * sets up networking through Net.register, and registers Perms, RdCommand and AdminService as
 * classes on the Forge bus, so only their static @SubscribeEvent methods receive events.
 */
package ru.selroro;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

import ru.selroro.command.RdCommand;
import ru.selroro.net.Net;
import ru.selroro.server.AdminService;

@Mod(SelroRo.MODID)
public class SelroRo {
    public static final String MODID = "signedsealed";

    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.f_279569_, MODID);

    /**
     * The icon and the contents resolve ModItems.DOCUMENT inside suppliers, so they only work once
     * the item register has fired; the tab lists the document item alone.
     */
    public static final RegistryObject<CreativeModeTab> TAB = TABS.register("main", () ->
            CreativeModeTab.builder()
                    .m_257941_(Component.m_237115_("itemGroup.signedsealed"))
                    .m_257737_(() -> new ItemStack(ModItems.DOCUMENT.get()))
                    .m_257501_((params, output) -> output.m_246326_(ModItems.DOCUMENT.get()))
                    .m_257652_());

    public SelroRo() {
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        // Both registers must be attached here, in the constructor, before the mod bus fires
        // registration, or their RegistryObjects stay empty.
        ModItems.ITEMS.register(modBus);
        TABS.register(modBus);
        Net.register();
        MinecraftForge.EVENT_BUS.register(Perms.class);
        MinecraftForge.EVENT_BUS.register(RdCommand.class);
        MinecraftForge.EVENT_BUS.register(AdminService.class);
    }
}
