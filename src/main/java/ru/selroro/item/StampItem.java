/*
 * Item for a stamp that, when used on the server, hands the player and hand to
 * DocService.applyStamp and then blocks reuse briefly. Its name and tooltip show the organisation
 * and id strings stored in the stack's tag, when present.
 */
package ru.selroro.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

import ru.selroro.L;
import ru.selroro.server.DocService;

public class StampItem extends Item {

    public StampItem(Properties props) { super(props); }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Stamping runs only on the server, and the pattern match also skips any player that is
        // not a ServerPlayer; applyStamp receives the hand that holds the stamp.
        if (!level.f_46443_ && player instanceof ServerPlayer sp) {
            DocService.applyStamp(sp, hand);
            // A 15-tick cooldown on this item is set after every server-side use, regardless of
            // what applyStamp did, which limits repeated stamping.
            player.m_36335_().m_41524_(this, 15);
        }
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        // Tag presence is checked first, so the tag is read only when the stack has one; without
        // StampOrg the default name is kept.
        if (stack.m_41782_() && stack.m_41783_().m_128441_("StampOrg")) {
            return L.c(L.k("Печать: ") + stack.m_41783_().m_128461_("StampOrg"));
        }
        return super.m_7626_(stack);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tips, TooltipFlag flag) {
        if (stack.m_41782_() && stack.m_41783_().m_128441_("StampId")) {
            tips.add(L.c(L.k("Номер: ") + stack.m_41783_().m_128461_("StampId")).m_130940_(ChatFormatting.GRAY));
        }
        tips.add(L.c(L.k("ПКМ с печатью в основной руке и документом в другой — поставить печать"))
                .m_130940_(ChatFormatting.DARK_GRAY));
    }
}
