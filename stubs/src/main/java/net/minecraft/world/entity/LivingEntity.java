// Stand-in for Minecraft (not the real game): an entity that holds items in its hands.
package net.minecraft.world.entity;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class LivingEntity extends Entity {
    protected LivingEntity(Level level) { super(level); }

    public ItemStack m_21120_(InteractionHand hand) { return ItemStack.f_41583_; }

    public void m_21008_(InteractionHand hand, ItemStack stack) {}
}
