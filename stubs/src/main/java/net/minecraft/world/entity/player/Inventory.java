// Stand-in for Minecraft (not the real game): a player's 41 slots (36 main, 4 armour, 1 offhand).
package net.minecraft.world.entity.player;

import java.util.Arrays;

import net.minecraft.world.item.ItemStack;

public class Inventory {
    public static final int OFFHAND_SLOT = 40;

    private final ItemStack[] slots = new ItemStack[41];
    /** The selected hotbar slot, 0..8. */
    public int f_35977_;

    public Inventory() { Arrays.fill(slots, ItemStack.f_41583_); }

    public int m_6643_() { return slots.length; }

    public ItemStack m_8020_(int slot) { return slot >= 0 && slot < slots.length ? slots[slot] : ItemStack.f_41583_; }

    public void m_6836_(int slot, ItemStack stack) { slots[slot] = stack == null ? ItemStack.f_41583_ : stack; }

    public ItemStack m_36056_() { return slots[f_35977_]; }

    /** Puts the whole stack into the selected slot if empty, else the first empty main slot; false if full. */
    public boolean m_36054_(ItemStack stack) {
        if (stack.m_41619_()) return false;
        if (slots[f_35977_].m_41619_()) {
            slots[f_35977_] = stack;
            return true;
        }
        for (int i = 0; i < 36; i++) {
            if (slots[i].m_41619_()) {
                slots[i] = stack;
                return true;
            }
        }
        return false;
    }
}
