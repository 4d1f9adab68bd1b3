// Stand-in for Minecraft (not the real game): a player with a profile, an inventory and item cooldowns.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import standin.Loop;

public class Player extends LivingEntity {
    private final GameProfile profile;
    private final Inventory inventory;
    private final ItemCooldowns cooldowns = new ItemCooldowns();

    public Player(Level level, GameProfile profile, Inventory inventory) {
        super(level);
        this.profile = profile;
        this.inventory = inventory;
        this.uuid = profile.getId();
    }

    public GameProfile m_36316_() { return profile; }

    public Inventory m_150109_() { return inventory; }

    public ItemCooldowns m_36335_() { return cooldowns; }

    @Override
    public ItemStack m_21120_(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? inventory.m_36056_() : inventory.m_8020_(Inventory.OFFHAND_SLOT);
    }

    @Override
    public void m_21008_(InteractionHand hand, ItemStack stack) {
        inventory.m_6836_(hand == InteractionHand.MAIN_HAND ? inventory.f_35977_ : Inventory.OFFHAND_SLOT, stack);
    }

    /** Drops the stack at the player's feet. */
    public ItemEntity m_36176_(ItemStack stack, boolean throwRandomly) {
        // Ignores throwRandomly and never returns null, whereas Minecraft returns null for an
        // empty stack and starts the item just below eye height.
        Loop.print("[drop] " + stack + " at " + profile.getName() + "'s feet");
        return new ItemEntity(m_9236_(), m_20185_(), m_20186_(), m_20189_());
    }
}
