/*
 * Runs the server side of passports: design templates, mint blanks, fill them in, verify them,
 * stamp them and serve their images. A blank's registry record stores an HMAC of its id, template
 * and issuer and the number "BLANK"; issue checks that HMAC, builds the passport from
 * server-chosen fields and rehashes the record to the filled passport. check recomputes the HMAC
 * of a passport's canonical form against the record to report forged, outdated or revoked copies,
 * and addStamp needs a passing check before it adds a mark and rehashes again. Photo and emblem
 * bytes are served only after canSeeAsset allows it, which may use the timed grants shared in
 * GRANTS.
 */
package ru.selroro.server;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import ru.selroro.L;
import ru.selroro.ModItems;
import ru.selroro.Perms;
import ru.selroro.data.DocStore;
import ru.selroro.data.NbtCodec;
import ru.selroro.item.PassportItem;
import ru.selroro.model.DesignElement;
import ru.selroro.model.DocModel;
import ru.selroro.model.Limits;
import ru.selroro.model.PassportModel;
import ru.selroro.model.PassportTemplate;
import ru.selroro.model.StampModel;
import ru.selroro.net.Net;
import ru.selroro.net.Packets;

/** Логика паспортов: дизайн шаблона, выпуск бланка, заполнение, проверка, печати и визы. */
public final class PassportService {
    /**
     * Has only static members and is never instantiated.
     */
    private PassportService() {}

    private static final org.slf4j.Logger LOG = com.mojang.logging.LogUtils.getLogger();

    /**
     * Per-page stamp caps used by addStamp and firstFreeVisaPage: page 0, the holder data page,
     * holds up to 4 marks and each visa page up to 8.
     */
    public static final int MAX_DATA_STAMPS = 4;
    public static final int MAX_PAGE_STAMPS = 8;
    /**
     * issue counts every "photo" asset owned by the player's UUID across the whole store, old
     * passports included, and refuses a new upload at this number.
     */
    private static final int PHOTOS_PER_PLAYER = 20;
    /**
     * Applies only to submitters without PASSPORT_ISSUE and counts only their templates that are
     * not yet approved.
     */
    private static final int PENDING_TEMPLATES = 4;
    /**
     * Every date stored by this class is written with this pattern, and visaState parses visa end
     * dates back with it.
     */
    private static final java.time.format.DateTimeFormatter DATE =
            java.time.format.DateTimeFormatter.ofPattern("dd.MM.yyyy");
    /**
     * Only checks the shape of a date, not its range: one or two digits for day and month, two to
     * four for the year, and separators may mix, so "1/2-34" passes.
     */
    private static final java.util.regex.Pattern DATE_RE =
            java.util.regex.Pattern.compile("^\\d{1,2}[./-]\\d{1,2}[./-]\\d{2,4}$");

    // ── Дизайн шаблона ─────────────────────────────────────────────────────────

    public static void submitTemplate(ServerPlayer sp, PassportTemplate in, byte[] emblem) {
        // The permission check comes before any input is touched.
        if (!Perms.has(sp, Perms.DESIGN)) {
            DocService.err(sp, L.k("У вас нет права создавать шаблоны."));
            return;
        }
        // All later edits go to the result of copy(). Each text is clipped by DocService.clean to
        // the given length, and only coverText passes true as the last flag.
        PassportTemplate t = in.copy();
        t.name = DocService.clean(t.name, 60, false);
        t.org = DocService.clean(t.org, 80, false);
        t.title = DocService.clean(t.title, 60, false);
        t.subtitle = DocService.clean(t.subtitle, 80, false);
        t.serialPrefix = DocService.clean(t.serialPrefix, 8, false);
        t.coverTitle = DocService.clean(t.coverTitle, 40, false);
        t.coverText = DocService.clean(t.coverText, 120, true);
        for (DesignElement e : t.cover) e.text = DocService.clean(e.text, 60, false);
        for (DesignElement e : t.decor) e.text = DocService.clean(e.text, 60, false);
        for (PassportTemplate.Field f : t.fields) {
            f.label = DocService.clean(f.label, 40, false);
            f.prefix = DocService.clean(f.prefix, 12, false);
            f.hint = DocService.clean(f.hint, 40, false);
            f.key = DocService.clean(f.key, Limits.PASSPORT_KEY, false);
        }
        // sanitize runs after cleaning, so the two emptiness checks below see its result.
        t.sanitize();
        if (t.name.isEmpty()) { DocService.err(sp, L.k("Укажите название шаблона.")); return; }
        if (t.fields.isEmpty()) { DocService.err(sp, L.k("Добавьте хотя бы одно поле.")); return; }

        DocStore store = DocStore.get(sp.f_8924_);
        // Submitters with PASSPORT_ISSUE get their template approved at once and skip the pending
        // cap.
        boolean auto = Perms.has(sp, Perms.PASSPORT_ISSUE);
        String owner = sp.m_20148_().toString();
        if (!auto) {
            int pending = 0;
            for (PassportTemplate x : store.templates.values())
                if (!x.approved && x.ownerUuid.equals(owner)) pending++;
            // With 4 pending templates a fifth is refused; approved templates are not counted.
            if (pending >= PENDING_TEMPLATES) {
                DocService.err(sp, L.k("У вас уже ") + pending
                        + L.k(" шаблонов на утверждении."));
                return;
            }
        }
        // The auto stamp is kept only when the submitter can issue and the stamp exists and is
        // approved; otherwise it is cleared, so other submitters cannot attach one.
        StampModel autoStamp = store.stamps.get(t.autoStampId);
        if (!auto || autoStamp == null || !autoStamp.approved) t.autoStampId = "";

        // The id, owner, date and approval are set by the server and overwrite whatever the client
        // sent, and the emblem is reset so it can only come from the uploaded bytes.
        t.id = store.nextTemplateId();
        t.ownerUuid = owner;
        t.ownerName = sp.m_36316_().getName();
        t.created = LocalDate.now().format(DATE);
        t.approved = auto;
        t.emblem = "";
        // A null or zero-length emblem leaves the template without one; other bytes must pass
        // validPng with the emblem byte limit and side limit.
        if (emblem != null && emblem.length > 0) {
            if (!DocService.validPng(emblem, Limits.EMBLEM_BYTES, Limits.ASSET_MAX_SIDE)) {
                DocService.err(sp, L.k("Эмблема не подходит: PNG до ")
                        + "16" + L.k(" КБ."));
                return;
            }
            // If saving the file fails the method returns before the template is stored, so no
            // template points at a missing emblem.
            String aid = store.nextAssetId();
            try {
                DocStore.saveAsset(sp.f_8924_, aid, emblem);
            } catch (java.io.IOException e) {
                LOG.error("[Signed & Sealed] не удалось сохранить эмблему {}", aid, e);
                DocService.err(sp, L.k("Не удалось сохранить эмблему."));
                return;
            }
            // The kind "emblem" makes canSeeAsset apply the approved-template rule to this asset.
            DocStore.AssetRec ar = new DocStore.AssetRec();
            ar.ownerUuid = owner; ar.kind = "emblem"; ar.created = t.created;
            store.assets.put(aid, ar);
            t.emblem = aid;
        }
        store.templates.put(t.id, t);
        store.m_77762_();
        if (auto) {
            DocService.ok(sp, L.k("Шаблон ") + t.id + " «" + L.k(t.name)
                    + L.k("» создан. Выдать бланк: /seal passport give ") + t.id + L.k(" <игрок>"));
        } else {
            DocService.ok(sp, L.k("Шаблон ") + t.id + " «" + L.k(t.name)
                    + L.k("» отправлен на утверждение."));
            // Tells each online player other than the submitter who holds PASSPORT_ISSUE, with the
            // approve command to run.
            for (ServerPlayer admin : sp.f_8924_.m_6846_().m_11314_())
                if (admin != sp && Perms.has(admin, Perms.PASSPORT_ISSUE)) {
                    DocService.msg(admin, t.ownerName
                            + L.k(" предлагает шаблон паспорта ") + t.id + " «" + t.name
                            + L.k("». Утвердить: /seal template approve ") + t.id,
                            net.minecraft.ChatFormatting.YELLOW);
                }
        }
        LOG.info("[Signed & Sealed] {} создал шаблон паспорта {} ({})", t.ownerName, t.id, t.name);
    }

    /** Устанавливает готовый шаблон по ключу; null, если такого нет. */
    public static PassportTemplate installPreset(
            net.minecraft.server.MinecraftServer server, String key, String ownerUuid, String ownerName) {
        // Presets skip the permission check, text cleaning and pending cap of submitTemplate;
        // sanitize is the only normalization, and approval is forced to true.
        PassportTemplate t = PassportTemplate.preset(key);
        if (t == null) return null;
        t.sanitize();
        DocStore store = DocStore.get(server);
        t.id = store.nextTemplateId();
        t.ownerUuid = ownerUuid;
        t.ownerName = ownerName;
        t.created = LocalDate.now().format(DATE);
        t.approved = true;
        store.templates.put(t.id, t);
        store.m_77762_();
        LOG.info("[Signed & Sealed] {} установил готовый шаблон паспорта {} ({})",
                ownerName, t.id, t.name);
        return t;
    }

    // ── Бланк ──────────────────────────────────────────────────────────────────

    private static String blankCanonical(String id, String templateId, String issuer) {
        // Canonical text of a blank, e.g. id "a", template "7", issuer "X" gives "BL1;a;7;X".
        // makeBlank HMACs it and issue recomputes it from the item, so editing any of the three on
        // the item breaks the match.
        return "BL1;" + id + ";" + templateId + ";" + issuer;
    }

    /**
     * Does no permission check. The record number "BLANK" marks the blank as unused; issue
     * requires that marker and replaces it with the serial, so a blank can be filled only once.
     */
    public static ItemStack makeBlank(
            net.minecraft.server.MinecraftServer server, PassportTemplate t, String issuerName) {
        DocStore store = DocStore.get(server);
        PassportModel p = new PassportModel();
        p.templateId = t.id;
        p.passId = UUID.randomUUID().toString();
        p.issuer = issuerName;
        DocStore.Rec r = new DocStore.Rec();
        // The issuer name here must equal p.issuer later, because issue rebuilds the canonical
        // text from the item's issuer.
        r.hash = store.hmac(blankCanonical(p.passId, t.id, issuerName));
        r.author = issuerName; r.number = "BLANK";
        r.date = LocalDate.now().format(DATE);
        r.time = System.currentTimeMillis();
        store.passes.put(p.passId, r);
        store.m_77762_();
        ItemStack stack = new ItemStack(ModItems.PASSPORT.get());
        NbtCodec.writePass(stack, p);
        return stack;
    }

    // ── Заполнение бланка (на сервере) ─────────────────────────────────────────

    /** Серверная валидация всего, что прислал игрок. Фото — PNG-байты. */
    public static void issue(ServerPlayer sp, InteractionHand hand,
            java.util.Map<String, String> in, byte[] photo, int[] sig) {
        // Reads the item in the given hand and returns without a message if it is not a passport.
        ItemStack stack = sp.m_21120_(hand);
        if (!(stack.m_41720_() instanceof PassportItem)) return;
        PassportModel p = NbtCodec.readPass(stack);
        // The already-issued check comes before the permission check.
        if (p.issued) { DocService.err(sp, L.k("Паспорт уже оформлен.")); return; }
        if (!Perms.has(sp, Perms.PASSPORT_FILL)) {
            DocService.err(sp, L.k("У вас нет права оформлять паспорт."));
            return;
        }

        DocStore store = DocStore.get(sp.f_8924_);
        PassportTemplate t = store.templates.get(p.templateId);
        DocStore.Rec rec = store.passes.get(p.passId);
        if (t == null || !t.approved) {
            DocService.err(sp, L.k("Шаблон этого бланка недоступен.")); return;
        }
        // The record must exist, must still be numbered BLANK and must match the HMAC of the
        // item's own id, template and issuer; a blank from another world has no record and a used
        // one has a serial.
        if (rec == null || !"BLANK".equals(rec.number)
                || !DocStore.safeEquals(store.hmac(blankCanonical(p.passId, p.templateId, p.issuer)), rec.hash)) {
            DocService.err(sp, L.k("Бланк недействителен (подделан, использован или из другого мира)."));
            return;
        }
        // Revocation is checked only after authenticity has passed.
        if (rec.revoked) { DocService.err(sp, L.k("Бланк отозван администрацией.")); return; }

        // A new model is built, and only the template, pass id and issuer carry over from the
        // item; any other data on the blank is dropped.
        PassportModel np = new PassportModel();
        np.templateId = p.templateId;
        np.passId = p.passId;
        np.issuer = p.issuer;
        java.util.List<String> missing = new ArrayList<>();
        boolean needPhoto = false, needSig = false;

        // Photo and signature fields only raise their need flags when required, the serial and
        // date system types are skipped, and every other type takes its value from the client map
        // by key.
        for (PassportTemplate.Field f : t.fields) {
            switch (f.type) {
                case PassportTemplate.FIELD_PHOTO -> needPhoto |= f.required;
                case PassportTemplate.FIELD_SIGNATURE -> needSig |= f.required;
                case PassportTemplate.FIELD_SERIAL, PassportTemplate.FIELD_ISSUE_DATE, PassportTemplate.FIELD_EXPIRY_DATE -> {
                    // эти типы полей не заполняются из присланных значений
                }
                default -> {
                    // A value under the key "issued" is never taken from the client; continue
                    // moves on to the next field.
                    if (f.key.equals("issued")) continue;
                    // An absent key becomes an empty string before cleaning and clipping to
                    // PASS_FIELD_VALUE.
                    String v = DocService.clean(in.getOrDefault(f.key, ""), Limits.PASS_FIELD_VALUE, false);
                    // An empty date is allowed here, since the required check follows, and the
                    // first malformed date aborts the whole issue.
                    if (f.type == PassportTemplate.FIELD_DATE && !v.isEmpty()
                            && !DATE_RE.matcher(v).matches()) {
                        DocService.err(sp, L.k("Поле «") + f.label
                                + L.k("»: дата в формате ДД.ММ.ГГГГ."));
                        return;
                    }
                    // Empty optional values are not put into values at all.
                    if (v.isEmpty() && f.required) missing.add(f.label);
                    if (!v.isEmpty()) np.values.put(f.key, v);
                }
            }
        }
        // Every missing label is reported in one message, joined by commas.
        if (!missing.isEmpty()) { DocService.err(sp, L.k("Заполните поля: ")
                + String.join(", ", missing) + "."); return; }

        // фото
        boolean hasPhotoField = t.fields.stream()
                .anyMatch(f -> f.type == PassportTemplate.FIELD_PHOTO);
        boolean hasSigField = t.fields.stream()
                .anyMatch(f -> f.type == PassportTemplate.FIELD_SIGNATURE);
        boolean gotPhoto = photo != null && photo.length > 0;
        if (hasPhotoField && needPhoto && !gotPhoto) {
            DocService.err(sp, L.k("Добавьте фото."));
            return;
        }
        // A photo sent for a template with no photo field is refused rather than ignored, and any
        // photo must pass validPng.
        if (gotPhoto && (!hasPhotoField
                || !DocService.validPng(photo, Limits.PHOTO_BYTES, Limits.ASSET_MAX_SIDE))) {
            DocService.err(sp, L.k("Фото не подходит (PNG до ")
                    + "16" + L.k(" КБ)."));
            return;
        }
        // подпись
        boolean gotSig = DocService.validSignature(sig);
        if (hasSigField && needSig && !gotSig) {
            DocService.err(sp, L.k("Нарисуйте подпись."));
            return;
        }

        String owner = sp.m_20148_().toString();
        if (gotPhoto) {
            // At 20 photos already owned by this UUID the upload is refused before anything is
            // written.
            int mine = 0;
            for (DocStore.AssetRec a : store.assets.values())
                if (a.ownerUuid.equals(owner) && a.kind.equals("photo")) mine++;
            if (mine >= PHOTOS_PER_PLAYER) {
                DocService.err(sp, L.k("Слишком много загруженных фото. Обратитесь к администрации."));
                return;
            }
            String aid = store.nextAssetId();
            try {
                DocStore.saveAsset(sp.f_8924_, aid, photo);
            } catch (java.io.IOException e) {
                LOG.error("[Signed & Sealed] не удалось сохранить фото {}", aid, e);
                DocService.err(sp, L.k("Не удалось сохранить фото."));
                return;
            }
            DocStore.AssetRec ar = new DocStore.AssetRec();
            ar.ownerUuid = owner; ar.kind = "photo"; ar.created = LocalDate.now().format(DATE);
            store.assets.put(aid, ar);
            np.photo = aid;
        }
        // The signature is stored only when the template has a signature field; clone() means
        // later changes to the caller's array do not reach the passport.
        if (hasSigField && gotSig) np.signature = sig.clone();

        // системные поля: данные берутся с сервера, а не от клиента
        np.issued = true;
        // The holder is the player filling in the blank, not the issuer.
        np.holderName = sp.m_36316_().getName();
        np.holderUuid = owner;
        np.date = LocalDate.now().format(DATE);
        // Serial = prefix, a space and a six-digit zero-padded counter, e.g. prefix "AB" and
        // counter 42 give "AB 000042", an empty prefix gives "000042"; above 999999 the number
        // simply grows longer.
        np.serial = (t.serialPrefix.isEmpty() ? "" : t.serialPrefix + " ")
                + String.format("%06d", store.nextSerial());
        np.sec = store.secCode(np.passId);
        // The auto stamp is checked again at fill time, so a stamp removed or unapproved since the
        // template was made is left out; otherwise it goes on page 0 at x 800, y 780, rotation
        // -10, scale 100.
        StampModel auto = store.stamps.get(t.autoStampId);
        if (auto != null && auto.approved) {
            np.stamps.add(new DocModel.StampRef(auto.id, 0, 800, 780, -10, 100));
        }

        // The record is rehashed to the filled passport's canonical form and its old list cleared;
        // the number changes from BLANK to the serial, so the same blank cannot pass issue again.
        rec.rehash(store.hmac(np.canonical()));
        rec.old.clear();
        rec.number = np.serial;
        rec.author = np.issuer;
        rec.authorUuid = np.holderUuid;
        rec.date = np.date;
        store.passes.put(np.passId, rec);
        store.m_77762_();

        // The filled passport overwrites the stack read at the start of the method.
        NbtCodec.writePass(stack, np);
        DocService.ok(sp, L.k("Паспорт оформлен. Номер: ") + np.serial + ".");
        LOG.info("[Signed & Sealed] {} оформил паспорт {} ({})", np.holderName, np.passId, np.serial);
    }

    // ── Проверка ───────────────────────────────────────────────────────────────

    public static DocService.VerifyResult verify(net.minecraft.server.MinecraftServer server, ItemStack stack) {
        java.util.List<String> lines = new ArrayList<>();
        if (!(stack.m_41720_() instanceof PassportItem)) {
            return new DocService.VerifyResult(DocService.Status.NOT_DOC,
                    List.of(L.k("Это не паспорт.")));
        }
        DocStore store = DocStore.get(server);
        PassportModel p = NbtCodec.readPass(stack);
        // A blank never reaches check and is reported as NOT_ISSUED.
        if (!p.issued) {
            lines.add(L.k("Бланк паспорта: силы не имеет."));
            return new DocService.VerifyResult(DocService.Status.NOT_ISSUED, lines);
        }
        return check(store, p, true);
    }

    /** Общая проверка выданного паспорта; detailed == false — только вердикт без подробностей. */
    static DocService.VerifyResult check(DocStore store, PassportModel p, boolean detailed) {
        java.util.List<String> lines = new ArrayList<>();
        // Order of checks: registry presence, then HMAC, then revocation, then details, so a
        // passport that is both altered and revoked reports FORGED.
        DocStore.Rec r = store.passes.get(p.passId);
        if (r == null) {
            lines.add(L.k("Паспорта нет в реестре этого сервера."));
            lines.add(L.k("Вероятно, подделка или паспорт из другого мира."));
            return new DocService.VerifyResult(DocService.Status.UNKNOWN, lines);
        }
        String h = store.hmac(p.canonical());
        if (!DocStore.safeEquals(h, r.hash)) {
            // A hash that no longer matches but is in the record's old list means a copy made
            // before a later rehash, such as the one addStamp does, and is OUTDATED instead of
            // FORGED.
            if (r.isOld(h)) {
                lines.add(L.k("Это устаревшая копия: позже в паспорт поставили печать или отметку."));
                lines.add(L.k("Действителен только актуальный экземпляр паспорта."));
                return new DocService.VerifyResult(DocService.Status.OUTDATED, lines);
            }
            lines.add(L.k("Данные паспорта не совпадают с оформленными."));
            lines.add(L.k("Паспорт изменён вручную: ПОДДЕЛКА."));
            return new DocService.VerifyResult(DocService.Status.FORGED, lines);
        }
        if (r.revoked) {
            lines.add(L.k("Паспорт аннулирован администрацией."));
            return new DocService.VerifyResult(DocService.Status.REVOKED, lines);
        }
        // addStamp passes false and needs only the status.
        if (detailed) {
            PassportTemplate t = store.templates.get(p.templateId);
            // If the template was deleted, a generic title is shown and the value lines fall back
            // to raw keys.
            lines.add((t == null ? L.k("Паспорт") : L.k(t.name)) + " № " + p.serial
                    + L.k(", выдан ") + p.date);
            lines.add(L.k("Владелец: ") + p.holderName);
            if (!p.sec.isEmpty()) lines.add(L.k("Код защиты: ") + p.sec);
            for (java.util.Map.Entry<String, String> e : p.values.entrySet()) {
                PassportTemplate.Field f = t == null ? null : t.find(e.getKey());
                lines.add((f == null ? e.getKey() : f.label) + ": " + e.getValue());
            }
            for (DocModel.StampRef ref : p.stamps) {
                StampModel sm = store.stamps.get(ref.id);
                // A stamp missing from the registry adds a warning line but the status stays OK.
                if (sm == null) { lines.add(L.k("Отметка ") + ref.id
                        + L.k(": удалена из реестра!")); continue; }
                String st = sm.approved ? "" : L.k(" — ОТОЗВАНА");
                // A border mark with dir 2 reads as an exit; any other dir reads as an entry.
                if (sm.kind == StampModel.KIND_BORDER) {
                    lines.add((ref.dir == 2 ? L.k("Выезд ") : L.k("Въезд "))
                            + ref.date + ", " + sm.org + st);
                } else if (sm.kind == StampModel.KIND_VISA) {
                    // The category text comes straight from CATEGORIES indexed by ref.cat.
                    lines.add(L.k("Виза ") + ref.num + " ("
                            + DocModel.StampRef.CATEGORIES[ref.cat].toLowerCase() + L.k(") до ")
                            + ref.until + ", " + sm.org + visaState(ref) + st);
                } else {
                    lines.add(L.k("Печать «") + sm.org + "»"
                            + (sm.approved ? "" : L.k(": ОТОЗВАНА")));
                }
            }
        }
        // Revoked stamps and expired visas change only the text; the status stays OK.
        return new DocService.VerifyResult(DocService.Status.OK, lines);
    }

    /** Пометка для визы, если её срок уже истёк. */
    private static String visaState(DocModel.StampRef ref) {
        try {
            // An end date that fails to parse gives no marker, and a visa counts as expired only
            // when its end is strictly before today.
            java.time.LocalDate until = java.time.LocalDate.parse(ref.until, DATE);
            return until.isBefore(java.time.LocalDate.now()) ? L.k(" — ИСТЕКЛА") : "";
        } catch (Exception e) {
            return "";
        }
    }

    // ── Печати и визы ──────────────────────────────────────────────────────────

    private static final java.security.SecureRandom RNG = new java.security.SecureRandom();

    /**
     * Ставит печать, пограничный штамп или визу в паспорт. Страница 0 — данные
     * владельца, страницы 1..spreads — визовые. Возвращает true, если отметка поставлена.
     */
    static boolean addStamp(ServerPlayer sp, ItemStack stack, DocStore store,
            StampModel sm, DocModel.StampRef want, int days) {
        // sm's approval is not checked here; the caller supplies the stamp and the store.
        PassportModel p = NbtCodec.readPass(stack);
        if (!p.issued) {
            DocService.err(sp, L.k("Сначала оформите паспорт."));
            return false;
        }
        // Any result other than OK, including an outdated copy, blocks the mark, so only the
        // current passport can be stamped.
        if (check(store, p, false).status() != DocService.Status.OK) {
            DocService.err(sp, L.k("Паспорт не прошёл проверку подлинности — отметка не поставлена."));
            return false;
        }
        PassportTemplate t = store.templates.get(p.templateId);
        int spreads = t == null ? PassportTemplate.DEFAULT_VISA_SPREADS : t.visaSpreads;
        // Every kind other than a seal is a mark: border stamps and visas.
        boolean mark = sm.kind != StampModel.KIND_SEAL;

        int page;
        // Without a placement request marks go to the first visa page with room and seals go to
        // page 0.
        if (want == null) {
            page = mark ? firstFreeVisaPage(p, spreads) : 0;
        } else {
            page = want.page;
        }
        // Valid pages are 0 to spreads inclusive, e.g. spreads 3 allows pages 0 to 3.
        if (page < 0 || page > spreads) {
            DocService.err(sp, L.k("В паспорте нет такой страницы."));
            return false;
        }
        // погранштампы и визы — только на визовые страницы
        if (mark && page == 0) {
            DocService.err(sp, L.k("Пограничные штампы и визы ставятся на страницы для виз — перелистните паспорт."));
            return false;
        }
        int onPage = 0;
        for (DocModel.StampRef r : p.stamps) if (r.page == page) onPage++;
        int limit = page == 0 ? MAX_DATA_STAMPS : MAX_PAGE_STAMPS;
        if (onPage >= limit) {
            DocService.err(sp, L.k("На этой странице уже нет места (") + limit + L.k(" отметок)."));
            return false;
        }

        DocModel.StampRef ref;
        if (want == null) {
            // Page 0 stacks at x 760 with y 760, 700, 640 repeating every three; visa pages use
            // two columns at x 250 and 750 with rows 190 apart from y 220. For k = 3 on a visa
            // page: x 750, y 410, rotation (111 % 21) - 10 = -4.
            int k = onPage;   // авто-позиция: аккуратная раскладка по странице
            ref = page == 0
                    ? new DocModel.StampRef(sm.id, 0, 760, 760 - (k % 3) * 60, (k * 37) % 31 - 15, 100)
                    : new DocModel.StampRef(sm.id, page, k % 2 == 0 ? 250 : 750, 220 + (k / 2) * 190, (k * 37) % 21 - 10, 100);
        } else {
            // A requested placement copies its page, position, rotation and scale.
            ref = new DocModel.StampRef(sm.id, page, want.x, want.y, want.rot, want.scale);
        }
        String today = LocalDate.now().format(DATE);
        if (sm.kind == StampModel.KIND_BORDER) {
            // The direction defaults to 1, read by check as entry, when there is no request or it
            // asks for 0; the category is 0 without a request.
            int dir = want != null && want.dir != 0 ? want.dir : 1;
            ref.extra(dir, want == null ? 0 : want.cat, today, "", "");
        } else if (sm.kind == StampModel.KIND_VISA) {
            // The visa length stays 30 days unless days equals one of VISA_DAYS. The number is "V"
            // and eight random digits, e.g. 1234 gives "V00001234"; it is not looked up in the
            // store.
            int d = 30;
            for (int v : DocModel.StampRef.VISA_DAYS) if (v == days) d = v;
            String num = String.format("V%08d", RNG.nextInt(100_000_000));
            ref.extra(0, want == null ? 0 : want.cat, today,
                    LocalDate.now().plusDays(d).format(DATE), num);
            // A requested visa is drawn at scale 90 or more.
            if (want != null) ref.scale = Math.max(ref.scale, 90);
        }
        p.stamps.add(ref);
        // The record exists because check passed above; after the rehash the older copies of this
        // passport report OUTDATED.
        DocStore.Rec r = store.passes.get(p.passId);
        r.rehash(store.hmac(p.canonical()));
        store.m_77762_();
        NbtCodec.writePass(stack, p);
        return true;
    }

    /**
     * Returns the first page from 1 to spreads with fewer than 8 marks. When every page is full it
     * returns the last one, which then fails the limit check in addStamp; spreads 0 gives page 0,
     * which addStamp refuses for marks.
     */
    private static int firstFreeVisaPage(PassportModel p, int spreads) {
        for (int page = 1; page <= spreads; page++) {
            int n = 0;
            for (DocModel.StampRef r : p.stamps) if (r.page == page) n++;
            if (n < MAX_PAGE_STAMPS) return page;
        }
        return spreads >= 1 ? spreads : 0; // все визовые страницы заполнены — последняя
    }

    /**
     * An unknown id sends found = false with an empty template.
     */
    public static void sendTemplate(ServerPlayer sp, String id) {
        PassportTemplate t = DocStore.get(sp.f_8924_).templates.get(id);
        Net.sendTo(sp, new Packets.TemplateData(id, t != null,
                t == null ? new PassportTemplate() : t));
    }

    /**
     * With no record or no access an empty array is sent, and the found flag is false whenever the
     * bytes are empty, including an empty load.
     */
    public static void sendAsset(ServerPlayer sp, String id) {
        DocStore store = DocStore.get(sp.f_8924_);
        DocStore.AssetRec a = store.assets.get(id);
        byte[] png = a != null && canSeeAsset(sp, store, id, a)
                ? DocStore.loadAsset(sp.f_8924_, id) : new byte[0];
        Net.sendTo(sp, new Packets.AssetData(id, png.length > 0, png));
    }

    // ── Доступ к ассетам ──────────────────────────────────────────────────────

    /** uuid игрока → (ассет → когда истечёт доступ) */
    private static final java.util.Map<java.util.UUID, java.util.Map<String, Long>> GRANTS
            = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * 10 minutes, 600000 ms.
     */
    private static final long GRANT_MS = 10 * 60_000L;

    /** Временный доступ игроку к ассету. */
    public static void grantAsset(ServerPlayer viewer, String assetId) {
        // Granting again resets the expiry to ten minutes from now.
        if (assetId == null || assetId.isEmpty()) return;
        GRANTS.computeIfAbsent(viewer.m_20148_(), k -> new java.util.HashMap<>())
                .put(assetId, System.currentTimeMillis() + GRANT_MS);
    }

    /**
     * The owner, issuers and admins always see; an emblem is visible only while an approved
     * template uses it and never through grants or inventory; a photo may also be seen through a
     * live grant or by carrying the passport that holds it.
     */
    static boolean canSeeAsset(ServerPlayer sp, DocStore store, String id, DocStore.AssetRec a) {
        if (a.ownerUuid.equals(sp.m_20148_().toString())) return true;          // свой ассет
        if (Perms.has(sp, Perms.PASSPORT_ISSUE) || Perms.has(sp, Perms.ADMIN))
            return true;                                                        // выдающим и администраторам можно всё
        if ("emblem".equals(a.kind)) {
            for (PassportTemplate t : store.templates.values())
                if (t.approved && id.equals(t.emblem)) return true;
            return false;                                                       // эмблема не утверждённого шаблона
        }
        // временный доступ, выданный через grantAsset
        java.util.Map<String, Long> g = GRANTS.get(sp.m_20148_());
        if (g != null) {
            Long until = g.get(id);
            if (until != null && until > System.currentTimeMillis()) return true;
        }
        // ...либо паспорт с этим фото сейчас у тебя в инвентаре
        var inv = sp.m_150109_();
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack st = inv.m_8020_(i);
            if (st.m_41720_() instanceof PassportItem
                    && id.equals(NbtCodec.readPass(st).photo)) return true;
        }
        return false;
    }

    /**
     * Drops every grant of this player at once.
     */
    public static void forgetGrants(ServerPlayer sp) {
        GRANTS.remove(sp.m_20148_());
    }
}
