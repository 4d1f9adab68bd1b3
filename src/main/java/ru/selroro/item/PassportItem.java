/*
 * Item for an in-game passport whose name and tooltip are read from the PassportModel that
 * NbtCodec.readPass decodes from the stack. Using it only opens the passport screen on the client
 * for the hand that holds it. Issued passports show the holder's surname and name, serial, holder
 * and date, while blanks show fill-in instructions.
 */
package ru.selroro.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;

import org.jetbrains.annotations.Nullable;

import ru.selroro.L;
import ru.selroro.client.ClientHooks;
import ru.selroro.data.NbtCodec;
import ru.selroro.model.PassportModel;

public class PassportItem extends Item {

    public PassportItem(Properties props) { super(props); }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (level.f_46443_) {
            // Client-only screen, opened through DistExecutor so a dedicated server never loads it.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientHooks.openPassport(hand));
        }
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        PassportModel p = NbtCodec.readPass(stack);
        if (p.issued) {
            // A missing surname or name defaults to empty. With both missing, who is a single
            // space, which isBlank catches, so only the label is shown. With one missing, trim
            // drops the stray space.
            String who = p.values.getOrDefault("surname", "") + " " + p.values.getOrDefault("name", "");
            return L.c(L.k("Паспорт") + (who.isBlank() ? "" : ": " + who.trim()));
        }
        return L.c(L.k("Бланк паспорта"));
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tips, TooltipFlag flag) {
        PassportModel p = NbtCodec.readPass(stack);
        if (p.issued) {
            tips.add(L.c(L.k("Номер: ") + p.serial).m_130940_(ChatFormatting.GRAY));
            tips.add(L.c(L.k("Владелец: ") + p.holderName + L.k(", выдан ") + p.date)
                    .m_130940_(ChatFormatting.GRAY));
            tips.add(L.c(L.k("ПКМ — открыть. /seal show <игрок> — показать другому игроку"))
                    .m_130940_(ChatFormatting.DARK_GRAY));
        } else {
            tips.add(L.c(L.k("Внутриигровой бланк. ПКМ — заполнить, сфотографироваться, подписать"))
                    .m_130940_(ChatFormatting.GRAY));
        }
        // This line is added after both branches, so every passport tooltip ends with it, whether
        // the passport is issued or not.
        tips.add(L.c(L.k("Внутриигровой документ")).m_130940_(ChatFormatting.DARK_GRAY));
    }
}
