// Stand-in for Minecraft (not the real game): an item type, with use, name and tooltip hooks.
package net.minecraft.world.item;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

public class Item implements ItemLike {
    public static class Properties {
        public Properties() {}

        /**
         * Ignores the size, whereas Minecraft's stacksTo sets the item's maximum stack count.
         */
        public Properties m_41487_(int max) { return this; }
    }

    private ResourceLocation id;

    public Item(Properties props) {}

    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        // Always passes, whereas Minecraft's default also starts eating food items.
        return InteractionResultHolder.m_19098_(player.m_21120_(hand));
    }

    public Component m_7626_(ItemStack stack) { return Component.m_237115_(m_5524_()); }

    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {}

    public String m_5524_() {
        return id == null ? "item.unregistered" : "item." + id.m_135827_() + "." + id.m_135815_();
    }

    @Override
    public Item m_5456_() { return this; }

    public ResourceLocation getId() { return id; }

    public void setId(ResourceLocation id) { this.id = id; }

    @Override
    public String toString() { return String.valueOf(id); }
}
