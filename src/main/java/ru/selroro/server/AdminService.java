/*
 * Handles the server side of an administration panel. `handle` receives an action code, an id,
 * target player names, a count and a search query. It checks the sender's right for the code's
 * range and calls one stamp, passport-template or registry operation on the `DocStore`. Each
 * operation returns a `Result`, and `sendPanel` then sends its message and flag back inside a
 * fresh snapshot of stamps, templates, presets, registry entries and online players. Operations
 * that change a model call `store.m_77762_()` afterwards and message the owner through `notify`
 * when the owner is online. A logout listener passes the leaving player to
 * `PassportService.forgetGrants`.
 */
package ru.selroro.server;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.slf4j.Logger;

import ru.selroro.L;
import ru.selroro.ModItems;
import ru.selroro.Perms;
import ru.selroro.data.DocStore;
import ru.selroro.model.CountryPresets;
import ru.selroro.model.DocModel;
import ru.selroro.model.PassportTemplate;
import ru.selroro.model.StampModel;
import ru.selroro.net.Net;
import ru.selroro.net.Packets;

/**
 * Серверная сторона «Панели администрации».
 * <p>
 * Клиентская панель — лишь интерфейс; каждая мутация и каждая выгрузка
 * проходит проверку полномочий здесь. Право на печати даёт вкладку «Печати»,
 * право на паспорта — «Паспорта», администратор — ещё и «Документы»
 * с аннулированием.
 *
 * <p>Действия панели:
 * <ul>
 *   <li>печати — «утвердить» (вкл. восстановление отозванной), «отозвать»,
 *   «удалить», «выдать»;</li>
 *   <li>шаблоны паспортов — «утвердить», «отозвать», «удалить», «выдать
 *   бланки» (выбор паспортиста и количества до 16), «установить пресет»;</li>
 *   <li>документы/паспорта — задействовать/аннулировать.</li>
 * </ul>
 */
public final class AdminService {

    private AdminService() {}

    /**
     * Used only by `handle`, which logs successful actions; failed ones are only shown in the
     * panel.
     */
    private static final Logger LOG = LogUtils.getLogger();

    // Коды действий — фиксированный контракт клиент ↔ сервер.
    public static final int STAMP_APPROVE = 0;
    public static final int STAMP_REVOKE = 1;
    public static final int STAMP_DELETE = 2;
    public static final int STAMP_GIVE = 3;
    /**
     * `handle` dispatches by range: codes 0 to 3 need the stamp right and codes 10 to 14 the
     * passport right. A new code must therefore fall inside the range whose permission should
     * guard it. The last code of each range is reached through its switch's default arm.
     */
    public static final int TPL_APPROVE = 10;
    public static final int TPL_REVOKE = 11;
    public static final int TPL_DELETE = 12;
    public static final int TPL_GIVE = 13;
    public static final int TPL_PRESET = 14;
    /**
     * Codes 20 and 21 share one branch; whether a passport or a document record is affected comes
     * from the count argument, not from the code.
     */
    public static final int REG_REVOKE = 20;
    public static final int REG_RESTORE = 21;

    /** Лимит бланков за одну выдачу. */
    public static final int MAX_BLANKS = 16;

    /**
     * `ok` decides both whether `handle` logs the action and the success flag sent to the panel;
     * `msg` is shown in either case.
     */
    public record Result(boolean ok, String msg) {
        static Result ok(String m) { return new Result(true, m); }
        static Result fail(String m) { return new Result(false, m); }
    }

    // =========================================================================
    // Печати
    // =========================================================================

    public static Result approveStamp(MinecraftServer server, String id) {
        DocStore store = DocStore.get(server);
        StampModel m = store.stamps.get(id);
        if (m == null) return Result.fail(L.k("Печать ") + id + L.k(" не найдена."));
        // The revoked state is read before the flags change, so the owner notice and the result
        // can say "restored" instead of "approved". `everApproved` is set here and later decides
        // whether `deleteStamp` sends a rejection notice.
        boolean wasRevoked = m.revoked();
        m.approved = true;
        m.everApproved = true;
        // Every in-place change in this class is followed by this call on the store; a new
        // mutation should do the same.
        store.m_77762_();
        notify(server, m.ownerUuid, (wasRevoked
                ? L.k("Ваша печать ") : L.k("Ваш макет печати ")) + m.id + " «" + m.org + "» "
                + (wasRevoked ? L.k("восстановлена.") : L.k("утверждён.")));
        return Result.ok(L.k("Печать ") + m.id + " «" + m.org + "» "
                + (wasRevoked ? L.k("восстановлена.") : L.k("утверждена.")));
    }

    public static Result revokeStamp(MinecraftServer server, String id) {
        DocStore store = DocStore.get(server);
        StampModel m = store.stamps.get(id);
        if (m == null) return Result.fail(L.k("Печать ") + id + L.k(" не найдена."));
        // When `m.pending()` is true, revoking is turned into a full delete: the entry and its
        // image are removed, and the owner gets a rejection notice if it was never approved.
        if (m.pending()) return deleteStamp(server, id); // отклонить непринятый макет
        // Only `approved` is cleared; `everApproved` stays set, so a later `deleteStamp` of this
        // stamp sends no rejection notice.
        m.approved = false;
        store.m_77762_();
        return Result.ok(L.k("Печать ") + m.id + L.k(" отозвана: ставить её больше нельзя, на старых документах она помечена как отозванная."));
    }

    public static Result deleteStamp(MinecraftServer server, String id) {
        DocStore store = DocStore.get(server);
        // `remove` returns the removed model, so one call both checks existence and deletes; the
        // image is removed only after the entry is gone.
        StampModel m = store.stamps.remove(id);
        if (m == null) return Result.fail(L.k("Печать ") + id + L.k(" не найдена."));
        store.m_77762_();
        DocStore.deleteStampImage(server, id);
        // Only designs that were never approved produce an owner notice; deleting a stamp that was
        // once approved is silent towards the owner.
        if (!m.everApproved) {
            notify(server, m.ownerUuid, L.k("Ваш макет печати «") + m.org + L.k("» отклонён."));
        }
        return Result.ok((m.everApproved ? L.k("Печать ") : L.k("Макет ")) + id + L.k(" удалён из реестра."));
    }

    /** Выдать утверждённую печать — предмет с id и org печати. */
    public static Result giveStamp(MinecraftServer server, String id, Collection<ServerPlayer> targets) {
        StampModel m = DocStore.get(server).stamps.get(id);
        if (m == null) return Result.fail(L.k("Печать ") + id + L.k(" не найдена."));
        // Checks the current `approved` flag, so a revoked stamp cannot be issued until
        // `approveStamp` runs again.
        if (!m.approved) return Result.fail(L.k("Печать ") + m.id + L.k(" не утверждена."));
        if (targets.isEmpty()) return Result.fail(L.k("Выберите, кому выдать."));
        for (ServerPlayer p : targets) {
            // A fresh stack is built per player, so each one carries its own tag with `StampId`
            // and `StampOrg` copied from the model.
            ItemStack stack = new ItemStack(ModItems.STAMP.get());
            CompoundTag tag = stack.m_41784_();
            tag.m_128359_("StampId", m.id);
            tag.m_128359_("StampOrg", m.org);
            // If `m_36054_` returns false, the same stack is handed to `p.m_36176_` instead.
            if (!p.m_150109_().m_36054_(stack)) p.m_36176_(stack, false);
            DocService.ok(p, L.k("Вам выдана печать «") + m.org + "».");
        }
        return Result.ok(L.k("Печать ") + m.id + L.k(" выдана: ") + names(targets) + ".");
    }

    // =========================================================================
    // Шаблоны паспортов
    // =========================================================================

    public static Result approveTpl(MinecraftServer server, String id) {
        DocStore store = DocStore.get(server);
        PassportTemplate t = store.templates.get(id);
        if (t == null) return Result.fail(L.k("Шаблон ") + id + L.k(" не найден."));
        t.approved = true;
        store.m_77762_();
        notify(server, t.ownerUuid, L.k("Ваш шаблон паспорта ") + t.id + " «" + L.k(t.name) + L.k("» утверждён."));
        return Result.ok(L.k("Шаблон ") + t.id + " «" + L.k(t.name) + L.k("» утверждён."));
    }

    public static Result revokeTpl(MinecraftServer server, String id) {
        DocStore store = DocStore.get(server);
        PassportTemplate t = store.templates.get(id);
        if (t == null) return Result.fail(L.k("Шаблон ") + id + L.k(" не найден."));
        t.approved = false;
        store.m_77762_();
        // Выданные бланки остаются — отзыв обратим.
        return Result.ok(L.k("Шаблон ") + t.id + L.k(" отозван: новые бланки по нему не оформляются."));
    }

    public static Result deleteTpl(MinecraftServer server, String id) {
        DocStore store = DocStore.get(server);
        // Unlike `deleteStamp`, no image is removed and no owner notice is sent here.
        PassportTemplate t = store.templates.remove(id);
        if (t == null) return Result.fail(L.k("Шаблон ") + id + L.k(" не найден."));
        store.m_77762_();
        return Result.ok(L.k("Шаблон ") + id + " «" + L.k(t.name) + L.k("» удалён."));
    }

    /** Выдать паспортисту бланки выбранного шаблона — от имени администратора. */
    public static Result giveBlanks(MinecraftServer server, String id, String issuer,
                                    Collection<ServerPlayer> targets, int count) {
        PassportTemplate t = DocStore.get(server).templates.get(id);
        if (t == null) return Result.fail(L.k("Шаблон ") + id + L.k(" не найден."));
        if (!t.approved) return Result.fail(L.k("Шаблон ") + t.id + L.k(" ещё не утверждён."));
        if (targets.isEmpty()) return Result.fail(L.k("Выберите, кому выдать."));
        // Clamps the count to 1..`MAX_BLANKS`: count 0 or -3 gives 1, 40 gives 16, 5 stays 5.
        int n = Math.max(1, Math.min(MAX_BLANKS, count));
        for (ServerPlayer p : targets) {
            for (int i = 0; i < n; i++) {
                // Each target gets n separately made stacks; with 3 players and count 16 this
                // calls `makeBlank` 48 times, all with the same issuer name.
                ItemStack stack = PassportService.makeBlank(server, t, issuer);
                if (!p.m_150109_().m_36054_(stack)) p.m_36176_(stack, false);
            }
            // With n = 1 the message uses the singular form; otherwise it states the number
            // followed by a comma.
            DocService.ok(p, (n == 1 ? L.k("Вам выдан бланк") : L.k("Вам выдано бланков: ") + n + ",")
                    + L.k(" паспорт «") + t.name + L.k("». Откройте его (ПКМ) и заполните."));
        }
        return Result.ok(L.k("Бланки «") + t.name + "» (" + n + L.k(" шт.) выданы: ") + names(targets) + ".");
    }

    /** Установить готовый пресет как удостоверение выбранной страны. */
    public static Result installPreset(MinecraftServer server, String key, String ownerUuid, String ownerName) {
        // The preset built here is used only to learn its name; the stored template comes from
        // `PassportService.installPreset` below.
        PassportTemplate base = PassportTemplate.preset(key);
        if (base == null) return Result.fail(L.k("Такого готового шаблона нет."));
        // Duplicates are detected by name across all stored templates. Any template with the same
        // name, including one not made from a preset, blocks the install.
        for (PassportTemplate x : DocStore.get(server).templates.values()) {
            if (x.name.equals(base.name)) {
                return Result.fail(L.k("Шаблон «") + base.name + L.k("» уже установлен: ") + x.id);
            }
        }
        PassportTemplate t = PassportService.installPreset(server, key, ownerUuid, ownerName);
        return Result.ok(L.k("Шаблон ") + t.id + " «" + L.k(t.name) + L.k("» установлен и утверждён."));
    }

    // =========================================================================
    // Реестр
    // =========================================================================

    /**
     * Аннулирование / восстановление записи реестра.
     */
    public static Result setRevoked(MinecraftServer server, boolean passport, String id, boolean revoked) {
        DocStore store = DocStore.get(server);
        // The flag picks `store.passes` or `store.docs`, so the same id can exist in both maps and
        // each is revoked separately.
        DocStore.Rec r = (passport ? store.passes : store.docs).get(id);
        if (r == null) return Result.fail(L.k("Записи ") + id + L.k(" нет в реестре."));
        r.revoked = revoked;
        store.m_77762_();
        String what = passport ? L.k("Паспорт") : L.k("Документ");
        // When the record has an empty number, the message falls back to the record id.
        String num = r.number.isEmpty() ? id : r.number;
        return Result.ok(what + " " + num + (revoked ? L.k(" аннулирован.") : L.k(" снова действителен.")));
    }

    // =========================================================================
    // Связь
    // =========================================================================

    /** Доступ к панели: любое из прав на печати, паспорта или администрирование. */
    public static boolean isAdmin(ServerPlayer sp) {
        // Any one of the three rights opens the panel. What each tab contains is filtered in
        // `snapshot`, and each action is checked again in `handle`.
        return Perms.has(sp, Perms.ISSUE) || Perms.has(sp, Perms.PASSPORT_ISSUE)
                || Perms.has(sp, Perms.ADMIN);
    }

    /** Открыть панель для sp, опционально с итогом последнего действия. */
    public static void sendPanel(ServerPlayer sp, String query, String message, boolean ok) {
        // `handle` ends here after every action, so a player who has lost all three rights
        // receives this error instead of the action's result.
        if (!isAdmin(sp)) {
            DocService.err(sp, L.k("Панель администрации доступна только администрации."));
            return;
        }
        Net.sendTo(sp, snapshot(sp, query, message, ok));
    }

    static Packets.AdminData snapshot(ServerPlayer sp, String query, String message, boolean ok) {
        DocStore store = DocStore.get(sp.f_8924_);
        boolean st = Perms.has(sp, Perms.ISSUE);
        boolean pt = Perms.has(sp, Perms.PASSPORT_ISSUE);
        boolean ad = Perms.has(sp, Perms.ADMIN);

        Packets.AdminData d = new Packets.AdminData();
        // Bitmask of the sender's rights: stamps 1, passports 2, admin 4; a player with passport
        // and admin rights gets 6.
        d.flags = (st ? 1 : 0) | (pt ? 2 : 0) | (ad ? 4 : 0);
        d.message = message == null ? "" : message;
        d.ok = ok;

        // At most 300 stamps are sent, taken in the map's iteration order, and they are added as
        // the models themselves.
        if (st) for (StampModel m : store.stamps.values()) {
            if (d.stamps.size() >= 300) break;
            d.stamps.add(m);
        }
        if (pt) {
            for (PassportTemplate t : store.templates.values()) {
                if (d.templates.size() >= 300) break;
                // Templates are sent as summaries, with the field list reduced to its size.
                d.templates.add(new Packets.AdminData.Tpl(
                        t.id, t.name, t.ownerName, t.created, t.approved, t.fields.size()));
            }
            // Each preset goes out as a pair of its key and the display name of its country.
            for (String k : PassportTemplate.PRESET_KEYS) {
                d.presets.add(new String[]{k, L.k(CountryPresets.countryName(k))});
            }
        }
        // Passport records are listed for admin or passport rights, document records only for
        // admin.
        if (ad || pt) {
            // A null query becomes empty; the query is trimmed and lower-cased so that matching in
            // `collect` ignores case.
            String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
            List<Packets.AdminData.Reg> all = new ArrayList<>();
            if (ad) collect(all, store.docs, false, q, store);
            collect(all, store.passes, true, q, store);
            // Sorted newest first by time before the cut to 300, so the oldest matches are the
            // ones dropped.
            all.sort((a, b) -> Long.compare(b.time(), a.time()));
            d.registry.addAll(all.subList(0, Math.min(all.size(), 300)));
        }
        // All online players are listed whatever the sender's rights; the panel picks give-targets
        // from these names.
        for (ServerPlayer p : sp.f_8924_.m_6846_().m_11314_()) {
            d.players.add(p.m_36316_().getName());
        }
        return d;
    }

    private static void collect(List<Packets.AdminData.Reg> out, Map<String, DocStore.Rec> recs,
                                boolean pass, String q, DocStore store) {
        for (Map.Entry<String, DocStore.Rec> e : recs.entrySet()) {
            DocStore.Rec r = e.getValue();
            // Незаполненные бланки показываются только при поиске.
            if (pass && "BLANK".equals(r.number) && q.isEmpty()) continue;
            // For passports the kind is the blank or passport label depending on the `BLANK`
            // marker. For documents it is the template name looked up through
            // `DocModel.templateIndex`.
            String kind = pass ? ("BLANK".equals(r.number) ? L.k("Бланк") : L.k("Паспорт"))
                    : L.k(DocModel.TEMPLATE_NAMES[DocModel.templateIndex(r.template)]);
            // The literal `BLANK` marker is never shown or searched; a blank can match a query
            // only through its key, author or kind label.
            String number = "BLANK".equals(r.number) ? "" : r.number;
            if (!q.isEmpty()) {
                // Matches by substring over key, number, author and kind, all lower-cased. For a
                // record with key `p12` and number `A-7`, the queries `12` and `a-7` both match.
                String hay = (e.getKey() + " " + number + " " + r.author + " " + kind)
                        .toLowerCase(Locale.ROOT);
                if (!hay.contains(q)) continue;
            }
            out.add(new Packets.AdminData.Reg(
                    pass, e.getKey(), kind, number, r.author, r.date, r.revoked, r.time));
        }
    }

    // =========================================================================
    // Диспетчер
    // =========================================================================

    /**
     * Точечное действие панели. Повторно проверяет право по коду действия —
     * клиент лишь прячет кнопки, решает сервер.
     */
    public static void handle(ServerPlayer sp, int action, String id,
                              List<String> targetNames, int count, String query) {
        MinecraftServer server = sp.f_8924_;
        // The sender's name is used as the blank issuer, as the preset owner name and in the log
        // line.
        String actor = sp.m_36316_().getName();
        Result r;
        // The right is checked before the switch, so an unauthorised code never reaches any store
        // operation.
        if (action >= STAMP_APPROVE && action <= STAMP_GIVE) {
            if (!Perms.has(sp, Perms.ISSUE)) { r = Result.fail(L.k("Нет права управлять печатями.")); }
            else r = switch (action) {
                case STAMP_APPROVE -> approveStamp(server, id);
                case STAMP_REVOKE -> revokeStamp(server, id);
                case STAMP_DELETE -> deleteStamp(server, id);
                default -> giveStamp(server, id, resolve(server, targetNames));
            };
        } else if (action >= TPL_APPROVE && action <= TPL_PRESET) {
            if (!Perms.has(sp, Perms.PASSPORT_ISSUE)) { r = Result.fail(L.k("Нет права управлять паспортами.")); }
            else r = switch (action) {
                case TPL_APPROVE -> approveTpl(server, id);
                case TPL_REVOKE -> revokeTpl(server, id);
                case TPL_DELETE -> deleteTpl(server, id);
                case TPL_GIVE -> giveBlanks(server, id, actor, resolve(server, targetNames), count);
                // The sender's UUID string becomes the preset's owner, so approval notices about
                // that template would go to the installer.
                default -> installPreset(server, id, sp.m_20148_().toString(), actor);
            };
        } else if (action == REG_REVOKE || action == REG_RESTORE) {
            // count == 1 означает запись паспорта, иначе — документа
            boolean pass = count == 1;
            // Passport records may be changed with the admin or the passport right; document
            // records need admin.
            boolean allowed = pass
                    ? (Perms.has(sp, Perms.ADMIN) || Perms.has(sp, Perms.PASSPORT_ISSUE))
                    : Perms.has(sp, Perms.ADMIN);
            r = allowed ? setRevoked(server, pass, id, action == REG_REVOKE)
                    : Result.fail(L.k("Нет права аннулировать."));
        } else {
            r = Result.fail(L.k("Неизвестное действие."));
        }
        if (r.ok()) {
            LOG.info("[Signed & Sealed] панель: {} -> действие {} над {}: {}",
                    actor, action, id, L.plain(r.msg()));
        }
        // The panel is always re-sent with the same query, so a filtered registry stays filtered
        // after the action.
        sendPanel(sp, query, r.msg(), r.ok());
    }

    private static List<ServerPlayer> resolve(MinecraftServer server, List<String> names) {
        List<ServerPlayer> out = new ArrayList<>();
        // Null names give an empty list, which makes `giveStamp` and `giveBlanks` fail with the
        // prompt to choose a recipient.
        if (names == null) return out;
        for (String n : names) {
            // Names are trimmed and looked up through `m_11255_`. Names that find no player are
            // dropped without a message, and a player listed twice is kept once and so receives
            // the items only once.
            ServerPlayer p = server.m_6846_().m_11255_(n.trim());
            if (p != null && !out.contains(p)) out.add(p);
        }
        return out;
    }

    private static String names(Collection<ServerPlayer> ps) {
        List<String> n = new ArrayList<>();
        for (ServerPlayer p : ps) n.add(p.m_36316_().getName());
        // Joins the players' profile names with a comma and a space, for the result message.
        return String.join(", ", n);
    }

    private static void notify(MinecraftServer server, String uuid, String text) {
        try {
            // `UUID.fromString` throws `IllegalArgumentException` on a malformed string, which the
            // catch swallows. An owner who is not online gets nothing, and the text is not kept
            // for later.
            ServerPlayer owner = server.m_6846_().m_11259_(UUID.fromString(uuid));
            if (owner != null) DocService.ok(owner, text);
        } catch (IllegalArgumentException ignored) {
            // некорректный uuid — уведомление пропускается
        }
    }

    /** Забыть выданные игроку разрешения при выходе с сервера. */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Only `ServerPlayer` entities are passed on; any other entity in the event is ignored.
        if (event.getEntity() instanceof ServerPlayer sp) PassportService.forgetGrants(sp);
    }

}
