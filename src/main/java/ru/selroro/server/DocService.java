/*
 * Server-side handling of document and stamp items: saving drafts, issuing and co-signing
 * documents, placing stamps, checking authenticity against the per-server DocStore registry, and
 * accepting stamp designs. Every change to an issued document follows the same order: read the
 * model from the item, require check() to return OK, append a signature or stamp, store the HMAC
 * of d.canonical() in the registry record, call m_77762_ on the store, and write the model back to
 * the item. Verification recomputes that HMAC and compares it with the record, so an item edited
 * any other way reads as FORGED or OUTDATED. Player text and strokes pass through clean() and
 * validSignature() before anything is stored.
 */
package ru.selroro.server;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;

import ru.selroro.L;
import ru.selroro.Perms;
import ru.selroro.data.DocStore;
import ru.selroro.data.NbtCodec;
import ru.selroro.item.DocumentItem;
import ru.selroro.item.PassportItem;
import ru.selroro.item.StampItem;
import ru.selroro.model.DocModel;
import ru.selroro.model.Limits;
import ru.selroro.model.SigStyle;
import ru.selroro.model.StampModel;
import ru.selroro.net.Net;
import ru.selroro.net.Packets;

/** Выпуск документа, установка печати, проверка подлинности, управление макетами печатей. */
public final class DocService {
    private DocService() {}

    private static final Logger LOG = LogUtils.getLogger();
    /**
     * Day.month.four-digit-year format, used both for a document's issue date and for a stamp
     * design's creation date.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy");

    /**
     * verifyAndSend sends ordinal() to the client, so reordering or inserting constants changes
     * the numbers the client receives.
     */
    public enum Status { NOT_DOC, NOT_ISSUED, OK, FORGED, UNKNOWN, REVOKED, OUTDATED }
    /**
     * lines holds the player-facing explanation or, for a detailed OK, the document summary.
     */
    public record VerifyResult(Status status, List<String> lines) {}

    /* ---------- сообщения игроку ---------- */

    public static void msg(ServerPlayer p, String text, ChatFormatting color) {
        // Builds a gray "[Документы]" prefix followed by the text in the given colour and passes
        // it to the player; ok and err fix the colour to green and red.
        p.m_213846_(
            L.c(L.k("[Документы] ")).m_130940_(ChatFormatting.GRAY)
             .m_7220_(L.c(text).m_130940_(color)));
    }
    public static void ok(ServerPlayer p, String text) { msg(p, text, ChatFormatting.GREEN); }
    public static void err(ServerPlayer p, String text) { msg(p, text, ChatFormatting.RED); }

    /** Санитайз пользовательского текста: убираем управляющие символы и ограничиваем длину. */
    public static String clean(String s, int max, boolean multiline) {
        // Null input becomes an empty string, so callers can call isEmpty() on the result without
        // a null check.
        if (s == null) return "";
        StringBuilder sb = new StringBuilder(Math.min(s.length(), max));
        // The limit counts output characters, so max bounds the result before trimming; trimming
        // can only shorten it further.
        for (int i = 0; i < s.length() && sb.length() < max; i++) {
            char c = s.charAt(i);
            // Carriage returns are dropped, so a CRLF pair becomes a single newline or space.
            if (c == '\r') continue;
            if (c == '\n') { sb.append(multiline ? '\n' : ' '); continue; }
            // Other C0 controls, DEL and the C1 range become spaces rather than being removed,
            // keeping neighbouring words apart. Example: clean(" a\r\nb\t", 10, false) builds " a
            // b " and returns "a b".
            if (c < 32 || c == 127 || (c >= 128 && c <= 159)) { sb.append(' '); continue; }
            sb.append(c);
        }
        String out = sb.toString();
        // Multiline text keeps its leading indentation and loses only trailing whitespace;
        // single-line text is stripped at both ends.
        return multiline ? out.stripTrailing() : out.strip();
    }

    /** Подпись: до 900 значений, необязательный заголовок стиля, точки с x ≤ 255 и y ≤ 95; нужно не меньше 8 точек. */
    static boolean validSignature(int[] sig) {
        // Null, empty or over-long arrays (more than Limits.SIG_INTS values) are rejected
        // outright.
        if (sig == null || sig.length == 0 || sig.length > Limits.SIG_INTS) return false;
        int points = 0;
        for (int i = 0; i < sig.length; i++) {
            int v = sig[i];
            // Entries equal to -1 are skipped and never count as points.
            if (v == -1) continue;
            // Only index 0 may carry a style header, and SigStyle.of must derive the same header
            // value from the array, otherwise the signature is rejected.
            if (i == 0 && SigStyle.isHeader(v)) {
                SigStyle st = SigStyle.of(sig);
                if (st.header() != v) return false;
                continue;
            }
            // Each point packs x in the low byte and y in the next byte; negative values or any
            // bit at 16 or above are rejected. Example: 0x2A10 gives x=16, y=42.
            if (v < 0 || (v >> 16) != 0) return false;
            int x = v & 255, y = (v >> 8) & 255;
            // y is limited to 0..95, so 0x6000 (y=96) makes the whole signature invalid.
            if (x > 255 || y > 95) return false;
            points++;
        }
        // Only real points are counted, so the header and -1 entries don't help reach
        // Limits.SIG_MIN_POINTS.
        return points >= Limits.SIG_MIN_POINTS;
    }

    /* ---------- сохранение / выпуск документа ---------- */

    /**
     * Сохранить черновик; при {@code issue=true} — выпустить документ.
     * Уже выпущенный документ изменить нельзя.
     */
    public static void saveOrIssue(ServerPlayer sp, InteractionHand hand, DocModel in,
                                   int[] sig, boolean issue) {
        ItemStack stack = sp.m_21120_(hand);
        // Calls for a stack that is not a DocumentItem are ignored without a message.
        if (!(stack.m_41720_() instanceof DocumentItem)) return;
        DocModel cur = NbtCodec.readDoc(stack);
        // The issued check comes before the permission checks, so even a player with every
        // permission cannot rewrite an issued document.
        if (cur.issued) { err(sp, L.k("Этот документ уже выпущен и не может быть изменён.")); return; }
        if (!Perms.has(sp, Perms.CREATE)) { err(sp, L.k("У вас нет права создавать документы.")); return; }

        // A fresh model is built from the client input, so only these cleaned text fields and the
        // normalised template index are taken from it; issued state, ids, dates and signatures
        // never are.
        DocModel d = new DocModel();
        d.template = DocModel.templateIndex(in.template);
        d.number = clean(in.number, Limits.NUMBER, false);
        d.org = clean(in.org, Limits.ORG, false);
        d.position = clean(in.position, Limits.POSITION, false);
        d.subject = clean(in.subject, Limits.SUBJECT, false);
        d.body = clean(in.body, Limits.BODY, true);

        // A plain save only writes the draft; none of the issue-time permission or content checks
        // apply.
        if (!issue) { NbtCodec.writeDoc(stack, d); return; }
        // Each refusal from here on still writes the cleaned draft, so the player's text is kept
        // on the item.
        if (!Perms.has(sp, Perms.SIGN)) { err(sp, L.k("У вас нет права подписывать документы.")); NbtCodec.writeDoc(stack, d); return; }
        if (d.org.isEmpty() || d.body.isBlank()) {
            err(sp, L.k("Укажите организацию и текст документа."));
            NbtCodec.writeDoc(stack, d);
            return;
        }
        if (!validSignature(sig)) {
            err(sp, L.k("Нарисуйте подпись перед выпуском документа."));
            NbtCodec.writeDoc(stack, d);
            return;
        }

        String name = sp.m_36316_().getName();
        d.issued = true;
        d.docId = UUID.randomUUID().toString();
        d.date = LocalDate.now().format(DATE);
        d.author = name;
        d.authorUuid = sp.m_20148_().toString();
        // The protection code is derived by the store from the new random docId.
        d.sec = DocStore.get(sp.f_8924_).secCode(d.docId);
        DocModel.Sig s = new DocModel.Sig();
        s.name = name;
        s.uuid = d.authorUuid;
        s.position = d.position;
        // clone() copies the array, so later changes to the caller's array cannot alter the stored
        // strokes.
        s.strokes = sig.clone();
        d.sigs.add(s);

        DocStore store = DocStore.get(sp.f_8924_);
        DocStore.Rec r = new DocStore.Rec();
        // The hash is computed after the author's signature is added, so that signature is covered
        // by it.
        r.hash = store.hmac(d.canonical());
        r.author = name;
        r.authorUuid = d.authorUuid;
        r.date = d.date;
        r.number = d.number;
        r.template = d.template;
        r.time = System.currentTimeMillis();
        // The registry record is stored and m_77762_ called before the item is written, so the
        // item only ever shows an issued state the registry already knows.
        store.docs.put(d.docId, r);
        store.m_77762_();
        NbtCodec.writeDoc(stack, d);
        ok(sp, L.k(d.templateName()) + (d.number.isEmpty() ? "" : " № " + d.number)
                + L.k(" выпущен и подписан."));
        LOG.info("[Signed & Sealed] {} выпустил документ {} ({} №{})", name, d.docId, d.templateName(), d.number);
    }

    /** Дополнительная подпись из руки. */
    public static void coSign(ServerPlayer sp, InteractionHand hand, String position, int[] sig) {
        ItemStack stack = sp.m_21120_(hand);
        if (!(stack.m_41720_() instanceof DocumentItem)) return;
        if (!Perms.has(sp, Perms.SIGN)) { err(sp, L.k("У вас нет права подписывать документы.")); return; }
        DocStore store = DocStore.get(sp.f_8924_);
        DocModel d = NbtCodec.readDoc(stack);
        // Requiring OK refuses drafts, unregistered, forged, outdated and revoked documents alike.
        VerifyResult vr = check(store, d, false);
        if (vr.status() != Status.OK) {
            err(sp, L.k("Подпись невозможна: документ не прошёл проверку подлинности.")); return;
        }
        String uuid = sp.m_20148_().toString();
        // A player for whose UUID hasAuthorizedSignature returns true cannot sign again.
        if (d.hasAuthorizedSignature(uuid)) { err(sp, L.k("Вы уже подписали этот документ.")); return; }
        if (d.sigs.size() >= Limits.MAX_SIGNATURES) { err(sp, L.k("На документе уже максимум подписей (") + "4)."); return; }
        String pos = clean(position, Limits.POSITION, false);
        if (pos.isEmpty()) { err(sp, L.k("Укажите вашу должность.")); return; }
        if (!validSignature(sig)) { err(sp, L.k("Нарисуйте подпись.")); return; }

        DocModel.Sig s = new DocModel.Sig();
        s.name = sp.m_36316_().getName();
        s.uuid = uuid;
        s.position = pos;
        s.strokes = sig.clone();
        d.sigs.add(s);
        // check() returned OK only after finding this record, so r is non-null here.
        DocStore.Rec r = store.docs.get(d.docId);
        // The record's hash is replaced by the hash of the model including the new signature;
        // check() reports a hash that r.isOld accepts as OUTDATED rather than FORGED.
        r.rehash(store.hmac(d.canonical()));
        store.m_77762_();
        NbtCodec.writeDoc(stack, d);
        ok(sp, L.k("Ваша подпись добавлена к документу."));
        LOG.info("[Signed & Sealed] {} подписал документ {}", s.name, d.docId);
    }

    /* ---------- печать ---------- */

    /** Поставить печать из одной руки на предмет в другой руке. */
    public static void applyStamp(ServerPlayer sp, InteractionHand stampHand) {
        ItemStack stampStack = sp.m_21120_(stampHand);
        // The target is always the opposite hand from the one named as holding the stamp.
        InteractionHand other = stampHand == InteractionHand.MAIN_HAND
                ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        // No placement and zero days are passed, so documents get a default stamp position.
        placeStamp(sp, other, stampId(stampStack), null, 0);
    }

    public static String stampId(ItemStack s) {
        // Returns the "StampId" string from the stack when m_41782_ is true, otherwise an empty
        // string.
        return s.m_41782_() ? s.m_41783_().m_128461_("StampId") : "";
    }

    public static boolean holdsStamp(ServerPlayer sp, String id) {
        // A null or empty id never matches, so items without a StampId cannot satisfy the check.
        if (id == null || id.isEmpty()) return false;
        Inventory inv = sp.m_150109_();
        // Every inventory slot is scanned for a StampItem with the same id, so the stamp only has
        // to be carried, not held.
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack st = inv.m_8020_(i);
            if (st.m_41720_() instanceof StampItem && id.equals(stampId(st))) return true;
        }
        return false;
    }

    /**
     * Поставить печать на документ или паспорт в руке {@code targetHand}. Для паспорта
     * {@code want} и {@code days} передаются в {@link PassportService}.
     */
    public static void placeStamp(ServerPlayer sp, InteractionHand targetHand, String id,
                                  DocModel.StampRef want, int days) {
        ItemStack target = sp.m_21120_(targetHand);
        boolean isDoc = target.m_41720_() instanceof DocumentItem;
        boolean isPass = target.m_41720_() instanceof PassportItem;
        if (!isDoc && !isPass) {
            err(sp, L.k("Возьмите документ или паспорт в руку, а печать держите в инвентаре."));
            return;
        }
        if (!Perms.has(sp, Perms.APPLY)) { err(sp, L.k("У вас нет права ставить печати.")); return; }
        // The id comes from the caller, so this stops a player from placing a stamp they do not
        // carry.
        if (!holdsStamp(sp, id)) {
            err(sp, L.k("Эта печать должна лежать у вас в инвентаре.")); return;
        }
        DocStore store = DocStore.get(sp.f_8924_);
        StampModel sm = store.stamps.get(id);
        // A missing or unapproved design is refused even when the player carries the item.
        if (sm == null || !sm.approved) {
            err(sp, L.k("Эта печать недействительна или отозвана.")); return;
        }
        boolean done;
        // Passports accept every kind through PassportService; documents accept only KIND_SEAL,
        // and border stamps and visas are refused with a message naming the kind.
        if (isPass) {
            done = PassportService.addStamp(sp, target, store, sm, want, days);
        } else if (sm.kind != StampModel.KIND_SEAL) {
            err(sp, (sm.kind == StampModel.KIND_VISA ? L.k("Визу") : L.k("Пограничный штамп"))
                    + L.k(" можно поставить только в паспорт, на страницу для виз."));
            done = false;
        } else {
            done = addDocStamp(sp, target, store, sm, want);
        }
        // The sound, the confirmation and the log entry happen only when the stamp was actually
        // added.
        if (done) {
            sp.m_9236_().m_5594_(null, sp.m_20183_(), SoundEvents.f_12491_, SoundSource.PLAYERS, 0.8f, 0.7f);
            ok(sp, L.k("Печать «") + sm.org + L.k("» поставлена."));
            LOG.info("[Signed & Sealed] {} поставил печать {}", sp.m_36316_().getName(), id);
        }
    }

    /** Постановка печати на документ. */
    private static boolean addDocStamp(ServerPlayer sp, ItemStack docStack, DocStore store,
                                       StampModel sm, DocModel.StampRef want) {
        DocModel d = NbtCodec.readDoc(docStack);
        // Drafts are refused before the authenticity check, giving a clearer message than
        // NOT_ISSUED.
        if (!d.issued) { err(sp, L.k("Сначала выпустите и подпишите документ.")); return false; }
        if (check(store, d, false).status() != Status.OK) {
            err(sp, L.k("Документ не прошёл проверку подлинности — печать не поставлена."));
            return false;
        }
        // At most Limits.MAX_STAMPS stamps; the count is checked before adding.
        if (d.stamps.size() >= Limits.MAX_STAMPS) {
            err(sp, L.k("На документе уже максимум печатей (") + "6)."); return false;
        }
        // без выбранного положения — место по умолчанию, иначе положение игрока с якорем 0
        d.stamps.add(want == null ? DocModel.defaultPlacement(sm.id, d.stamps.size())
                : new DocModel.StampRef(sm.id, 0, want.x, want.y, want.rot,
                        want.scale));
        // As in coSign, an OK result guarantees the record exists; its hash is replaced so the new
        // stamp is covered.
        DocStore.Rec r = store.docs.get(d.docId);
        r.rehash(store.hmac(d.canonical()));
        store.m_77762_();
        NbtCodec.writeDoc(docStack, d);
        return true;
    }

    /* ---------- проверка подлинности ---------- */

    public static VerifyResult verify(MinecraftServer server, ItemStack stack) {
        // Non-document stacks return NOT_DOC without touching the registry.
        if (!(stack.m_41720_() instanceof DocumentItem)) {
            return new VerifyResult(Status.NOT_DOC, List.of(L.k("Это не документ.")));
        }
        return check(DocStore.get(server), NbtCodec.readDoc(stack), true);
    }

    static VerifyResult check(DocStore store, DocModel d, boolean detailed) {
        List<String> lines = new ArrayList<>();
        // Checks run in a fixed order: not issued, not registered, hash mismatch, revoked. A
        // revoked document whose contents were changed therefore reports FORGED or OUTDATED, not
        // REVOKED.
        if (!d.issued) {
            lines.add(L.k("Бланк или черновик: силы не имеет."));
            return new VerifyResult(Status.NOT_ISSUED, lines);
        }
        DocStore.Rec r = store.docs.get(d.docId);
        if (r == null) {
            lines.add(L.k("Документа нет в реестре этого сервера."));
            lines.add(L.k("Вероятно, подделка или документ из другого мира."));
            return new VerifyResult(Status.UNKNOWN, lines);
        }
        // The current hash is compared with DocStore.safeEquals rather than String.equals.
        String h = store.hmac(d.canonical());
        if (!DocStore.safeEquals(h, r.hash)) {
            // устаревшая копия — ранее выпущенный снимок документа, а не подделка
            if (r.isOld(h)) {
                lines.add(L.k("Это устаревшая копия: позже на документ добавили подпись или печать."));
                lines.add(L.k("Действительна только актуальная версия документа."));
                return new VerifyResult(Status.OUTDATED, lines);
            }
            lines.add(L.k("Содержимое документа не совпадает с выпущенным."));
            lines.add(L.k("Документ изменён вручную: ПОДДЕЛКА."));
            return new VerifyResult(Status.FORGED, lines);
        }
        if (r.revoked) {
            lines.add(L.k("Документ был отозван администрацией."));
            return new VerifyResult(Status.REVOKED, lines);
        }
        // Summary lines are added only for detailed checks; coSign and addDocStamp pass false and
        // only read the status.
        if (detailed) {
            lines.add(L.k(d.templateName()) + (d.number.isEmpty() ? "" : " № " + d.number)
                    + L.k(" от ") + d.date);
            lines.add(L.k("Автор: ") + d.author);
            if (!d.sec.isEmpty()) lines.add(L.k("Код защиты: ") + d.sec);
            for (DocModel.Sig s : d.sigs) {
                lines.add(L.k("Подпись: ") + s.name
                        + (s.position.isEmpty() ? "" : " (" + s.position + ")"));
            }
            // Stamps removed from the registry or no longer approved are flagged in the text, but
            // the status stays OK.
            for (DocModel.StampRef ref : d.stamps) {
                StampModel sm = store.stamps.get(ref.id);
                if (sm == null) {
                    lines.add(L.k("Печать ") + ref.id + L.k(": удалена из реестра!"));
                } else if (!sm.approved) {
                    lines.add(L.k("Печать «") + sm.org + "» (" + ref.id + L.k("): ОТОЗВАНА."));
                } else {
                    lines.add(L.k("Печать «") + sm.org + "» (" + ref.id + L.k("): действительна."));
                }
            }
        }
        return new VerifyResult(Status.OK, lines);
    }

    public static void verifyAndSend(ServerPlayer sp, InteractionHand hand) {
        // The VERIFY permission is required before anything is read from the hand.
        if (!Perms.has(sp, Perms.VERIFY)) {
            err(sp, L.k("У вас нет права проверять документы.")); return;
        }
        ItemStack held = sp.m_21120_(hand);
        // Passports use PassportService.verify; any other stack goes through verify, which returns
        // NOT_DOC for non-documents.
        VerifyResult vr = held.m_41720_() instanceof PassportItem
                ? PassportService.verify(sp.f_8924_, held)
                : verify(sp.f_8924_, held);
        Net.sendTo(sp, new Packets.VerifyResult(vr.status().ordinal(), vr.lines()));
    }

    /* ---------- макеты печатей ---------- */

    public static void submitStamp(ServerPlayer sp, StampModel in, byte[] png) {
        if (!Perms.has(sp, Perms.DESIGN)) {
            err(sp, L.k("У вас нет права создавать макеты печатей.")); return;
        }
        // A fresh model is filled from cleaned and clamped input, so ids, ownership and approval
        // never come from the client.
        StampModel m = new StampModel();
        m.org = clean(in.org, Limits.STAMP_ORG, false);
        if (m.org.isEmpty()) { err(sp, L.k("Укажите название организации.")); return; }
        m.top = clean(in.top, Limits.STAMP_TEXT, false);
        m.bottom = clean(in.bottom, Limits.STAMP_TEXT, false);
        m.center = clean(in.center, 88, false);
        // Shape is clamped to 0..3 and kind to 0..2, so 7 becomes 3 and -2 becomes 0 instead of
        // being rejected.
        m.shape = Math.max(0, Math.min(3, in.shape));
        m.kind = Math.max(0, Math.min(2, in.kind)); // 0 печать, 1 пограничный штамп, 2 виза
        // Only the low 24 bits of the colour are kept: 0xFF123456 becomes 0x123456.
        m.color = in.color & 0xFFFFFF;
        // A null or zero-length array both mean no image.
        boolean hasImage = png != null && png.length > 0;
        if (m.shape == StampModel.SHAPE_IMAGE && !hasImage) {
            err(sp, L.k("Для печати «Только картинка» нужно изображение.")); return;
        }
        if (hasImage && !validPng(png)) {
            err(sp, L.k("Файл PNG не подходит (размер до ") + "24" + L.k(" КБ, сторона до ") + "256 px).");
            return;
        }

        DocStore store = DocStore.get(sp.f_8924_);
        boolean auto = Perms.has(sp, Perms.ISSUE); // с правом ISSUE макет утверждается сразу
        String owner = sp.m_20148_().toString();
        if (!auto) {
            // Without ISSUE, the player's own unapproved designs are counted, and reaching
            // Limits.STAMPS_PENDING_PER_PLAYER blocks a new one.
            int pending = 0;
            for (StampModel s : store.stamps.values()) {
                if (!s.approved && s.ownerUuid.equals(owner)) pending++;
            }
            if (pending >= Limits.STAMPS_PENDING_PER_PLAYER) {
                err(sp, L.k("У вас уже ") + pending + L.k(" неутверждённых макетов. Дождитесь решения администрации."));
                return;
            }
        }
        // The id is assigned only after all input checks have passed.
        m.id = store.nextStampId();
        m.ownerUuid = owner;
        m.ownerName = sp.m_36316_().getName();
        m.hasImage = hasImage;
        m.approved = auto;
        m.everApproved = auto;
        m.created = LocalDate.now().format(DATE);
        if (hasImage) {
            try {
                // The image is saved before the design is put in the store; if saving fails, the
                // design is not registered.
                DocStore.saveStampImage(sp.f_8924_, m.id, png);
            } catch (IOException e) {
                LOG.error("[Signed & Sealed] не удалось сохранить PNG печати {}", m.id, e);
                err(sp, L.k("Не удалось сохранить изображение печати.")); return;
            }
        }
        store.stamps.put(m.id, m);
        store.m_77762_();

        if (auto) {
            ok(sp, L.k("Печать ") + m.id + " «" + m.org + L.k("» создана и утверждена. Выдать: /seal stamp give ") + m.id + L.k(" <игрок>"));
        } else {
            ok(sp, L.k("Макет ") + m.id + " «" + m.org + L.k("» отправлен на утверждение администрации."));
            // Every listed player with ISSUE, except the submitter, is told the id and the approve
            // command.
            for (ServerPlayer admin : sp.f_8924_.m_6846_().m_11314_()) {
                if (admin != sp && Perms.has(admin, Perms.ISSUE)) {
                    msg(admin, m.ownerName + L.k(" отправил макет печати ") + m.id + " «" + m.org + L.k("». Утвердить: /seal stamp approve ")
                            + m.id, ChatFormatting.YELLOW);
                }
            }
        }
        LOG.info("[Signed & Sealed] {} создал макет печати {} ({})", m.ownerName, m.id, m.org);
    }

    /** Минимальная проверка PNG: сигнатура, IHDR первым чанком, пределы размеров. */
    static boolean validPng(byte[] b) {
        return validPng(b, Limits.STAMP_PNG_BYTES, Limits.STAMP_PNG_MAX_SIDE);
    }

    /** То же с явными пределами. */
    static boolean validPng(byte[] b, int maxBytes, int maxSide) {
        // Arrays outside 33..maxBytes bytes are rejected, which also ensures the reads up to b[23]
        // stay in bounds.
        if (b == null || b.length < 33 || b.length > maxBytes) return false;
        int[] sig = {137, 80, 78, 71, 13, 10, 26, 10};
        for (int i = 0; i < 8; i++) if ((b[i] & 0xFF) != sig[i]) return false;
        // The first chunk type, at bytes 12..15, must read IHDR.
        if (b[12] != 'I' || b[13] != 'H' || b[14] != 'D' || b[15] != 'R') return false;
        // Width and height are big-endian 32-bit values at bytes 16..19 and 20..23; bytes 00 00 01
        // 00 give 256. A set top bit yields a negative int, which w > 0 rejects.
        int w = (int) (((long) (b[16] & 0xFF) << 24) | ((b[17] & 0xFF) << 16) | ((b[18] & 0xFF) << 8) | (b[19] & 0xFF));
        int h = (int) (((long) (b[20] & 0xFF) << 24) | ((b[21] & 0xFF) << 16) | ((b[22] & 0xFF) << 8) | (b[23] & 0xFF));
        return w > 0 && h > 0 && w <= maxSide && h <= maxSide;
    }

    /** Отправить игроку данные макета печати (с изображением, если макет ему виден). */
    public static void sendStamp(ServerPlayer sp, String id) {
        DocStore store = DocStore.get(sp.f_8924_);
        StampModel m = store.stamps.get(id);
        // A design is visible when it exists and is not pending, or when the requester is its
        // owner or holds ISSUE.
        boolean visible = m != null && (!m.pending()
                || m.ownerUuid.equals(sp.m_20148_().toString()) || Perms.has(sp, Perms.ISSUE));
        if (!visible) {
            // A hidden and a missing id get the same reply, visible=false with an empty model and
            // image, so the client cannot tell them apart.
            Net.sendTo(sp, new Packets.StampData(id, false, new StampModel(), new byte[0]));
            return;
        }
        // The image is loaded from disk only when the design records one.
        byte[] png = m.hasImage ? DocStore.loadStampImage(sp.f_8924_, id) : new byte[0];
        Net.sendTo(sp, new Packets.StampData(id, true, m, png));
    }
}
