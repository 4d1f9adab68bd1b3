package ru.selroro;

import net.minecraft.world.item.Item;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import ru.selroro.item.DocumentItem;
import ru.selroro.item.PassportItem;
import ru.selroro.item.StampItem;

public final class ModItems {
    private ModItems() {}

    /**
     * All three items go through this one register, and SelroRo attaches it to the mod bus; until
     * that fires, none of the RegistryObjects below resolve.
     */
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, SelroRo.MODID);

    /**
     * The supplier runs only during registration, so DOCUMENT.get() is valid only after the
     * registry event.
     */
    public static final RegistryObject<Item> DOCUMENT = ITEMS.register("document",
            () -> new DocumentItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> PASSPORT = ITEMS.register("passport",
            () -> new PassportItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> STAMP = ITEMS.register("stamp",
            () -> new StampItem(new Item.Properties().m_41487_(1)));
}
