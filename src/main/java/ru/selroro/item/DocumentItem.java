/*
 * Item for a document whose display name and tooltip all come from the DocModel that
 * NbtCodec.readDoc decodes from the stack. Using it only opens a client screen for the hand that
 * holds it; the server side changes nothing here. The name and tooltip switch on the issued flag:
 * issued documents show their template name, number, organisation, author, date and counts of
 * signatures and stamps. Unissued ones read as drafts once any text is filled in.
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
import ru.selroro.model.DocModel;

public class DocumentItem extends Item {

    public DocumentItem(Properties props) { super(props); }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (level.f_46443_) {
            // Client-only screen, opened through DistExecutor so a dedicated server never loads it.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientHooks.openDocument(hand));
        }
        // The client-side flag is passed through, so the result is reported as a success on the
        // client and as consumed on the server, with the stack itself unchanged.
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        DocModel d = NbtCodec.readDoc(stack);
        if (d.issued) {
            // The number is appended only when it is non-empty, so number "17" gives the template
            // name followed by " № 17", while an empty number leaves the template name alone.
            return L.c(L.k(d.templateName()) + (d.number.isEmpty() ? "" : " № " + d.number));
        }
        // Any one of body, org or subject being filled marks a draft; a completely empty unissued
        // stack falls through to the default item name.
        if (!d.body.isEmpty() || !d.org.isEmpty() || !d.subject.isEmpty()) {
            return L.c(L.k("Черновик: ") + L.k(d.templateName()));
        }
        return super.m_7626_(stack);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tips, TooltipFlag flag) {
        DocModel d = NbtCodec.readDoc(stack);
        if (d.issued) {
            if (!d.org.isEmpty()) tips.add(L.c(d.org).m_130940_(ChatFormatting.GRAY));
            tips.add(L.c(L.k("Автор: ") + d.author + ", " + d.date).m_130940_(ChatFormatting.GRAY));
            tips.add(L.c(L.k("Подписей: ") + d.sigs.size() + L.k(", печатей: ") + d.stamps.size())
                    .m_130940_(ChatFormatting.DARK_GRAY));
            tips.add(L.c(L.k("ПКМ — открыть. Проверка: /seal verify"))
                    .m_130940_(ChatFormatting.DARK_GRAY));
        } else {
            tips.add(L.c(L.k("ПКМ — заполнить и подписать")).m_130940_(ChatFormatting.GRAY));
            tips.add(L.c(L.k("Печать: возьмите её в основную руку, документ — в другую"))
                    .m_130940_(ChatFormatting.DARK_GRAY));
        }
    }
}
