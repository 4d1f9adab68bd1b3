/*
 * Registers the /seal command tree and its /signedsealed alias, then turns each subcommand into
 * permission checks, argument parsing and chat output around calls into DocStore, NbtCodec,
 * AdminService, DocService, PassportService and Net. Player-only handlers check their
 * PermissionNode with Perms.has directly, while handlers that also accept the console go through
 * allowed(), which lets every non-player source through. Mutating handlers hand the work to
 * AdminService and pass its Result to result(), which turns it into a green or error chat line and
 * a Brigadier return value. Each handler returns 1 on success and 0 on refusal, except the two
 * list handlers, which return the number of printed entries.
 */
package ru.selroro.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.server.permission.nodes.PermissionNode;

import ru.selroro.L;
import ru.selroro.Perms;
import ru.selroro.data.DocStore;
import ru.selroro.data.NbtCodec;
import ru.selroro.item.DocumentItem;
import ru.selroro.item.PassportItem;
import ru.selroro.model.DocModel;
import ru.selroro.model.PassportTemplate;
import ru.selroro.model.StampModel;
import ru.selroro.net.Net;
import ru.selroro.net.Packets;
import ru.selroro.server.AdminService;
import ru.selroro.server.DocService;
import ru.selroro.server.PassportService;

/** Команды мода: /seal и алиас /signedsealed. Логика живёт в серверных
 *  сервисах, здесь — разбор аргументов, проверка прав и вывод.
 *  Консоль проходит проверки прав всегда. */
public final class RdCommand {
    private RdCommand() {}

    /** Подсказки id печатей, id шаблонов и готовых пресетов. */
    private static final SuggestionProvider<CommandSourceStack> STAMP_IDS = (ctx, b) ->
            SharedSuggestionProvider.m_82970_(DocStore.get(ctx.getSource().m_81377_()).stamps.keySet(), b);
    private static final SuggestionProvider<CommandSourceStack> TEMPLATE_IDS = (ctx, b) ->
            SharedSuggestionProvider.m_82970_(DocStore.get(ctx.getSource().m_81377_()).templates.keySet(), b);
    private static final SuggestionProvider<CommandSourceStack> PRESETS = (ctx, b) ->
            SharedSuggestionProvider.m_82967_(PassportTemplate.PRESET_KEYS, b);

    @SubscribeEvent
    public static void onRegister(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();

        // The node returned by register is kept so the alias below can redirect to it.
        // /signedsealed therefore shares every child and handler, and changes to this tree reach
        // both names.
        LiteralCommandNode<CommandSourceStack> root = dispatcher.register(Commands.m_82127_("seal")
                // /seal admin — админ-панель.
                .then(Commands.m_82127_("admin")
                        .executes(RdCommand::admin))
                // /seal verify — ручная проверка подлинности документа в руке.
                .then(Commands.m_82127_("verify")
                        .executes(RdCommand::verify))
                // /seal revoke — отозвать документ в основной руке (admin нужен).
                .then(Commands.m_82127_("revoke")
                        .executes(RdCommand::revokeDoc))
                // /seal show <player> — предъявить документ в руке игроку рядом.
                .then(Commands.m_82127_("show")
                        .then(Commands.m_82129_("target", EntityArgument.m_91466_())
                                .executes(RdCommand::show)))
                // /seal passport … — паспорта.
                .then(Commands.m_82127_("passport")
                        .then(Commands.m_82127_("designer")
                                .executes(RdCommand::passDesigner)
                                // /seal passport designer <country> — сразу со стартовыми полями пресета.
                                // Без аргумента — пустой шаблон.
                                .then(Commands.m_82129_("preset", StringArgumentType.word())
                                        .suggests(PRESETS)
                                        .executes(RdCommand::passDesignerPreset)))
                        // /seal passport revoke — отозвать паспорт в основной руке (admin).
                        .then(Commands.m_82127_("revoke")
                                .executes(RdCommand::passRevoke))
                        .then(Commands.m_82127_("give")
                                .then(Commands.m_82129_("template", StringArgumentType.word())
                                        .suggests(TEMPLATE_IDS)
                                        .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                                                .executes(RdCommand::passGive)))))
                // /seal template — шаблоны паспортов: список / одобрить / пресет-страны / отозвать
                // / удалить. Все гейтятся правом Perms.PASSPORT_ISSUE.
                .then(Commands.m_82127_("template")
                        .then(Commands.m_82127_("list")
                                .executes(c -> tplList(c, false))
                                .then(Commands.m_82127_("pending")
                                        .executes(c -> tplList(c, true))))
                        .then(Commands.m_82127_("approve")
                                .then(Commands.m_82129_("template", StringArgumentType.word())
                                        .suggests(TEMPLATE_IDS)
                                        .executes(RdCommand::tplApprove)))
                        .then(Commands.m_82127_("preset")
                                .then(Commands.m_82129_("country", StringArgumentType.word())
                                        .suggests(PRESETS)
                                        .executes(RdCommand::tplPreset)))
                        .then(Commands.m_82127_("revoke")
                                .then(Commands.m_82129_("template", StringArgumentType.word())
                                        .suggests(TEMPLATE_IDS)
                                        .executes(RdCommand::tplRevoke)))
                        .then(Commands.m_82127_("delete")
                                .then(Commands.m_82129_("template", StringArgumentType.word())
                                        .suggests(TEMPLATE_IDS)
                                        .executes(RdCommand::tplDelete))))
                .then(Commands.m_82127_("stamp")
                        .then(Commands.m_82127_("designer")
                                .executes(RdCommand::designer))
                        // /seal stamp list — все печати; list pending — только неутверждённые.
                        .then(Commands.m_82127_("list")
                                .executes(c -> list(c, false))
                                .then(Commands.m_82127_("pending")
                                        .executes(c -> list(c, true))))
                        // Одобрить/выдать/отозвать/удалить — правом Perms.ISSUE.
                        .then(Commands.m_82127_("approve")
                                .then(Commands.m_82129_("id", StringArgumentType.word())
                                        .suggests(STAMP_IDS)
                                        .executes(RdCommand::approve)))
                        .then(Commands.m_82127_("give")
                                .then(Commands.m_82129_("id", StringArgumentType.word())
                                        .suggests(STAMP_IDS)
                                        .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                                                .executes(RdCommand::give))))
                        .then(Commands.m_82127_("revoke")
                                .then(Commands.m_82129_("id", StringArgumentType.word())
                                        .suggests(STAMP_IDS)
                                        .executes(RdCommand::revokeStamp)))
                        .then(Commands.m_82127_("delete")
                                .then(Commands.m_82129_("id", StringArgumentType.word())
                                        .suggests(STAMP_IDS)
                                        .executes(RdCommand::deleteStamp)))));

        // Алиас /signedsealed — то же самое дерево.
        dispatcher.register(Commands.m_82127_("signedsealed").redirect(root));
    }

    /** Игрок проверяется по узлу прав; консоль проходит всегда. */
    private static boolean allowed(CommandSourceStack src, PermissionNode<Boolean> node) {
        // If m_81373_() yields null or any entity that is not a ServerPlayer, the instanceof test
        // fails and the method returns true.
        if (src.m_81373_() instanceof ServerPlayer sp) return Perms.has(sp, node);
        return true;
    }

    /**
     * Sends the error line and returns 0, the value Brigadier treats as a failed command. Callers
     * return this value directly.
     */
    private static int deny(CommandSourceStack src) {
        src.m_81352_(L.c(L.k("Недостаточно прав.")));
        return 0;
    }

    private static void ok(CommandSourceStack src, String text) {
        src.m_288197_(() -> L.c(text).m_130940_(ChatFormatting.GREEN), false);
    }

    /**
     * Maps AdminService.Result onto chat and a return code: ok() gives the green message and 1,
     * otherwise msg() is sent as an error and the method returns 0.
     */
    private static int result(CommandSourceStack src, AdminService.Result r) {
        if (r.ok()) ok(src, r.msg());
        else src.m_81352_(L.c(r.msg()));
        return r.ok() ? 1 : 0;
    }

    // ---- /seal admin ----
    private static int admin(CommandContext<CommandSourceStack> c) {
        CommandSourceStack src = c.getSource();
        // Only a player can open the panel. The admin test here uses AdminService.isAdmin, not
        // Perms.ADMIN as revokeDoc and passRevoke do.
        if (src.m_81373_() instanceof ServerPlayer sp) {
            if (!AdminService.isAdmin(sp)) return deny(src);
            AdminService.sendPanel(sp, "", "", true);
            return 1;
        }
        src.m_81352_(L.c(L.k("Команда доступна только игроку.")));
        return 0;
    }

    // ---- /seal verify ----
    private static int verify(CommandContext<CommandSourceStack> c) {
        CommandSourceStack src = c.getSource();
        if (src.m_81373_() instanceof ServerPlayer sp) {
            if (!Perms.has(sp, Perms.VERIFY)) return deny(src);
            // The off hand is tried only when the main-hand item is not a DocumentItem. If neither
            // hand holds one, the off-hand stack is still passed to DocService.verify, and its
            // status decides the heading.
            ItemStack stack = sp.m_21120_(InteractionHand.MAIN_HAND);
            if (!(stack.m_41720_() instanceof DocumentItem)) stack = sp.m_21120_(InteractionHand.OFF_HAND);
            DocService.VerifyResult vr = DocService.verify(sp.f_8924_, stack);
            // NOT_ISSUED and any status not named here fall to the yellow default. The heading
            // switch below likewise sends every status without a case to its default text.
            ChatFormatting color = switch (vr.status()) {
                case OK -> ChatFormatting.GREEN;
                case OUTDATED -> ChatFormatting.GOLD;
                case FORGED, UNKNOWN, REVOKED -> ChatFormatting.RED;
                default -> ChatFormatting.YELLOW;
            };
            String head = switch (vr.status()) {
                case OK -> L.k("ПОДЛИННЫЙ ДОКУМЕНТ");
                case FORGED -> L.k("ПОДДЕЛКА");
                case UNKNOWN -> L.k("НЕ НАЙДЕН В РЕЕСТРЕ");
                case REVOKED -> L.k("ДОКУМЕНТ ОТОЗВАН");
                case OUTDATED -> L.k("УСТАРЕВШАЯ КОПИЯ");
                case NOT_ISSUED -> L.k("НЕ ВЫПУЩЕН");
                default -> L.k("НЕ ДОКУМЕНТ");
            };
            // The heading is sent bold in the status color, then every line from the verify result
            // follows as a gray line indented by one space.
            sp.m_213846_(L.c(L.k("[Документы] ") + head).m_130944_(color,
                    ChatFormatting.BOLD));
            for (String line : vr.lines())
                sp.m_213846_(L.c(" " + line).m_130940_(ChatFormatting.GRAY));
            return 1;
        }
        src.m_81352_(L.c(L.k("Команда доступна только игроку.")));
        return 0;
    }

    // ---- /seal revoke ----
    private static int revokeDoc(CommandContext<CommandSourceStack> c) {
        CommandSourceStack src = c.getSource();
        // The permission check comes first, so a console source passes it and then gets the
        // player-only error below instead of a denial.
        if (!allowed(src, Perms.ADMIN)) return deny(src);
        if (src.m_81373_() instanceof ServerPlayer sp) {
            ItemStack stack = sp.m_21120_(InteractionHand.MAIN_HAND);
            // The stack is decoded before its type is checked, but the revoke only goes ahead when
            // the item is a DocumentItem and the decoded model has issued set.
            DocModel d = NbtCodec.readDoc(stack);
            if (stack.m_41720_() instanceof DocumentItem && d.issued)
                return result(src, AdminService.setRevoked(sp.f_8924_, false, d.docId, true));
            src.m_81352_(L.c(L.k("В основной руке нет выпущенного документа.")));
            return 0;
        }
        src.m_81352_(L.c(L.k("Возьмите документ в руку (команда для игрока).")));
        return 0;
    }

    // ---- /seal show <player> ----
    private static int show(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        CommandSourceStack src = c.getSource();
        if (src.m_81373_() instanceof ServerPlayer sp) {
            if (!Perms.has(sp, Perms.SHOW)) return deny(src);
            // Resolving the target may throw CommandSyntaxException, which Brigadier reports
            // itself. It happens before any hand checks, so a bad target name fails before the
            // held item is looked at.
            ServerPlayer target = EntityArgument.m_91474_(c, "target");
            ItemStack stack = sp.m_21120_(InteractionHand.MAIN_HAND);
            boolean pass = stack.m_41720_() instanceof PassportItem;
            boolean doc = stack.m_41720_() instanceof DocumentItem;
            if (!pass && !doc) {
                src.m_81352_(L.c(L.k("Возьмите документ или паспорт в основную руку.")));
                return 0;
            }
            // A passport is decoded with readPass, anything else with readDoc. In the ternaries
            // below pass is always tested first, so a PassportItem is always handled as a
            // passport.
            boolean issued = pass ? NbtCodec.readPass(stack).issued : NbtCodec.readDoc(stack).issued;
            if (!issued) {
                src.m_81352_(L.c(L.k("Показывать можно только выпущенные документы.")));
                return 0;
            }
            // Не дальше 12 блоков (сравнивается квадрат расстояния).
            if (target.m_20280_(sp) > 144.0) {
                src.m_81352_(L.c(L.k("Игрок слишком далеко (до 12 блоков).")));
                return 0;
            }
            DocService.VerifyResult vr = pass ? PassportService.verify(sp.f_8924_, stack)
                    : DocService.verify(sp.f_8924_, stack);
            // The tag sent is re-encoded from the decoded model, not taken from the stack's own
            // tag, so the receiver gets whatever NbtCodec writes for that model.
            CompoundTag tag = pass
                    ? NbtCodec.writePass(NbtCodec.readPass(stack))
                    : NbtCodec.writeDoc(NbtCodec.readDoc(stack));
            // Для паспорта цели передаётся его фото.
            if (pass) PassportService.grantAsset(target,
                    NbtCodec.readPass(stack).photo);
            // The status travels as its ordinal, so the receiver decodes it by position.
            // Reordering or inserting constants in the status enum changes what clients show
            // unless both sides change together.
            Net.sendTo(target, new Packets.ViewRemote(pass, tag, vr.status().ordinal(),
                    vr.lines(), sp.m_36316_().getName()));
            ok(src, L.k("Вы показали ") + (pass ? L.k("паспорт") : L.k("документ"))
                    + L.k(" игроку ") + target.m_36316_().getName() + ".");
            return 1;
        }
        src.m_81352_(L.c(L.k("Команда доступна только игроку.")));
        return 0;
    }

    // ---- /seal stamp designer ----
    private static int designer(CommandContext<CommandSourceStack> c) {
        CommandSourceStack src = c.getSource();
        if (src.m_81373_() instanceof ServerPlayer sp) {
            if (!Perms.has(sp, Perms.DESIGN)) return deny(src);
            Net.sendTo(sp, new Packets.OpenDesigner());
            return 1;
        }
        src.m_81352_(L.c(L.k("Команда доступна только игроку.")));
        return 0;
    }

    // ---- /seal stamp list [pending] ----
    private static int list(CommandContext<CommandSourceStack> c, boolean pendingOnly) {
        CommandSourceStack src = c.getSource();
        // list/pending — служебный обзор печатей; доступен тем же, кому выдача.
        if (!allowed(src, Perms.ISSUE)) return deny(src);
        DocStore store = DocStore.get(src.m_81377_());
        int n = 0;
        // With pendingOnly set, approved stamps are skipped, so n counts only the lines actually
        // sent.
        for (StampModel m : store.stamps.values()) {
            if (pendingOnly && m.approved) continue;
            n++;
            String state = m.approved ? L.k("утверждена") : L.k("ожидает");
            ChatFormatting col = m.approved ? ChatFormatting.GREEN
                    : ChatFormatting.YELLOW;
            // The message is built inside a supplier. m and state are fresh per iteration, so each
            // line captures its own stamp.
            src.m_288197_(() -> L.c(m.id + " «" + m.org + "» — " + m.ownerName
                            + ", " + m.created + ", " + state + (m.hasImage ? L.k(", с изображением") : ""))
                    .m_130940_(col), false);
        }
        // An empty result still sends a green line, but the method returns n, which is 0 here.
        if (n == 0) ok(src, pendingOnly ? L.k("Нет макетов, ожидающих утверждения.") : L.k("Печатей пока нет."));
        return n;
    }

    /** Id печати из аргумента, в верхнем регистре. */
    private static String stampArg(CommandContext<CommandSourceStack> c) {
        // Locale.ROOT keeps case mapping independent of the server locale. For example, "ab12"
        // always becomes "AB12", and a lowercase i never turns into a dotless variant.
        return StringArgumentType.getString(c, "id").toUpperCase(Locale.ROOT);
    }

    // ---- /seal stamp approve <id> ----
    private static int approve(CommandContext<CommandSourceStack> c) {
        CommandSourceStack src = c.getSource();
        if (!allowed(src, Perms.ISSUE)) return deny(src);
        // The id is uppercased before AdminService sees it, so "/seal stamp approve ab12" and
        // "AB12" ask for the same stamp.
        return result(src, AdminService.approveStamp(src.m_81377_(), stampArg(c)));
    }

    // ---- /seal stamp give <id> <targets> ----
    private static int give(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        CommandSourceStack src = c.getSource();
        if (!allowed(src, Perms.ISSUE)) return deny(src);
        // Every player matched by the targets selector is passed as one collection, and
        // AdminService.giveStamp returns a single Result for all of them.
        return result(src, AdminService.giveStamp(src.m_81377_(), stampArg(c),
                EntityArgument.m_91477_(c, "targets")));
    }

    // ---- /seal stamp revoke <id> ----
    private static int revokeStamp(CommandContext<CommandSourceStack> c) {
        CommandSourceStack src = c.getSource();
        if (!allowed(src, Perms.ISSUE)) return deny(src);
        return result(src, AdminService.revokeStamp(src.m_81377_(), stampArg(c)));
    }

    // ---- /seal stamp delete <id> ----
    private static int deleteStamp(CommandContext<CommandSourceStack> c) {
        CommandSourceStack src = c.getSource();
        if (!allowed(src, Perms.ISSUE)) return deny(src);
        return result(src, AdminService.deleteStamp(src.m_81377_(), stampArg(c)));
    }

    // ---- /seal passport designer [<country>] ----
    private static int passDesigner(CommandContext<CommandSourceStack> c) {
        // An empty preset means a blank template: openDesigner skips preset validation when the
        // string is empty.
        return openDesigner(c, "");
    }

    private static int passDesignerPreset(CommandContext<CommandSourceStack> c) {
        return openDesigner(c, StringArgumentType.getString(c, "preset"));
    }
    private static int openDesigner(CommandContext<CommandSourceStack> c, String preset) {
        CommandSourceStack src = c.getSource();
        if (src.m_81373_() instanceof ServerPlayer sp) {
            if (!Perms.has(sp, Perms.DESIGN)) return deny(src);
            // A non-empty name is accepted only if PassportTemplate.preset returns non-null for
            // it. Otherwise the error lists every key in PRESET_KEYS and nothing is opened.
            if (!preset.isEmpty() && PassportTemplate.preset(preset) == null) {
                src.m_81352_(L.c(L.k("Готовые шаблоны: ")
                        + String.join(", ", PassportTemplate.PRESET_KEYS) + "."));
                return 0;
            }
            // Дизайнер шаблонов паспорта (редактор ПОЛЕЙ), не рисовальщик печати.
            Net.sendTo(sp, new Packets.OpenTemplateEditor(preset));
            return 1;
        }
        src.m_81352_(L.c(L.k("Команда доступна только игроку.")));
        return 0;
    }

    private static String tplArg(CommandContext<CommandSourceStack> c) {
        // Template ids get the same Locale.ROOT uppercasing as stamp ids. This is used by approve,
        // revoke, delete and passport give.
        return StringArgumentType.getString(c, "template").toUpperCase(Locale.ROOT);
    }

    private static int tplList(CommandContext<CommandSourceStack> c, boolean pendingOnly) {
        CommandSourceStack src = c.getSource();
        // All template subcommands and passport give check Perms.PASSPORT_ISSUE, a separate node
        // from the Perms.ISSUE used for stamps.
        if (!allowed(src, Perms.PASSPORT_ISSUE)) return deny(src);
        int n = 0;
        for (PassportTemplate t : DocStore.get(src.m_81377_()).templates.values()) {
            if (pendingOnly && t.approved) continue;
            n++;
            ChatFormatting col = t.approved ? ChatFormatting.GREEN
                    : ChatFormatting.YELLOW;
            // The template name goes through L.k before it is printed, unlike the stamp
            // organization in list, which is printed as stored.
            src.m_288197_(() -> L.c(t.id + " «" + L.k(t.name) + "» — " + t.ownerName
                            + ", " + t.created + ", " + (t.approved ? L.k("утверждён") : L.k("ожидает"))
                            + L.k(", полей: ") + t.fields.size()).m_130940_(col), false);
        }
        // As in list, an empty listing sends a green notice and returns 0.
        if (n == 0) ok(src, pendingOnly ? L.k("Нет шаблонов на утверждении.") : L.k("Шаблонов пока нет."));
        return n;
    }

    private static int tplApprove(CommandContext<CommandSourceStack> c) {
        CommandSourceStack src = c.getSource();
        if (!allowed(src, Perms.PASSPORT_ISSUE)) return deny(src);
        return result(src, AdminService.approveTpl(src.m_81377_(), tplArg(c)));
    }

    private static int tplPreset(CommandContext<CommandSourceStack> c) {
        CommandSourceStack src = c.getSource();
        if (!allowed(src, Perms.PASSPORT_ISSUE)) return deny(src);
        // Only a player source gets recorded as owner. For the console, installPreset receives an
        // empty owner string and the fixed name "Администрация".
        ServerPlayer sp = src.m_81373_() instanceof ServerPlayer p ? p : null;
        // The country argument is passed as typed, without the uppercasing tplArg applies to
        // template ids.
        return result(src, AdminService.installPreset(src.m_81377_(), StringArgumentType.getString(c, "country"),
                sp == null ? "" : sp.m_20148_().toString(),
                sp == null ? "Администрация" : sp.m_36316_().getName()));
    }

    private static int tplRevoke(CommandContext<CommandSourceStack> c) {
        CommandSourceStack src = c.getSource();
        if (!allowed(src, Perms.PASSPORT_ISSUE)) return deny(src);
        return result(src, AdminService.revokeTpl(src.m_81377_(), tplArg(c)));
    }

    private static int tplDelete(CommandContext<CommandSourceStack> c) {
        CommandSourceStack src = c.getSource();
        if (!allowed(src, Perms.PASSPORT_ISSUE)) return deny(src);
        return result(src, AdminService.deleteTpl(src.m_81377_(), tplArg(c)));
    }

    // ---- /seal passport give <template> <targets> ----
    private static int passGive(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        CommandSourceStack src = c.getSource();
        if (!allowed(src, Perms.PASSPORT_ISSUE)) return deny(src);
        // The issuer is the player's profile name, or "Администрация" for any non-player source,
        // the same fallback tplPreset uses.
        String issuer = src.m_81373_() instanceof ServerPlayer sp
                ? sp.m_36316_().getName() : "Администрация";
        // The final argument is fixed at 1 for this command, and the same value applies to every
        // matched target.
        return result(src, AdminService.giveBlanks(src.m_81377_(), tplArg(c), issuer,
                EntityArgument.m_91477_(c, "targets"), 1));
    }

    // ---- /seal passport revoke ----
    private static int passRevoke(CommandContext<CommandSourceStack> c) {
        CommandSourceStack src = c.getSource();
        if (!allowed(src, Perms.ADMIN)) return deny(src);
        if (src.m_81373_() instanceof ServerPlayer sp) {
            ItemStack stack = sp.m_21120_(InteractionHand.MAIN_HAND);
            // Only the item type is checked here. Unlike revokeDoc, issued is not tested, so
            // whether an unissued passport can be revoked depends on AdminService.setRevoked.
            if (!(stack.m_41720_() instanceof PassportItem)) {
                src.m_81352_(L.c(L.k("В основной руке нет паспорта.")));
                return 0;
            }
            // The passport is decoded only after the type check, and its passId goes to the same
            // AdminService.setRevoked call revokeDoc uses, with true as the second argument.
            return result(src, AdminService.setRevoked(sp.f_8924_, true,
                    NbtCodec.readPass(stack).passId, true));
        }
        src.m_81352_(L.c(L.k("Возьмите паспорт в руку (команда для игрока).")));
        return 0;
    }
}
