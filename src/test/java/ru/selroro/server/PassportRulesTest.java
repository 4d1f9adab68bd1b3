package ru.selroro.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.selroro.GameConsole;
import ru.selroro.L;
import ru.selroro.data.DocStore;
import ru.selroro.data.NbtCodec;
import ru.selroro.model.DocModel;
import ru.selroro.model.PassportModel;
import ru.selroro.model.PassportTemplate;
import ru.selroro.model.StampModel;

/** The rules under the passport jobs: blank checks, field validation, serials, asset limits, templates, visas. */
class PassportRulesTest {
    @TempDir
    Path dir;

    private GameConsole game;
    private DocStore store;

    private static final int[] SIG = {10, 20 | 10 << 8, 30 | 20 << 8, 40 | 12 << 8, 50 | 30 << 8, 60 | 18 << 8,
            70 | 25 << 8, 80 | 15 << 8};
    private static final String TODAY = LocalDate.now().format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));

    /** Bob plays; T0001 is the approved "de" preset (serial prefix "C", photo and signature required). */
    @BeforeEach
    void start() {
        game = new GameConsole(dir);
        game.type("login Bob", "console /seal template preset de");
        store = DocStore.get(game.host.server());
    }

    @AfterEach
    void stop() {
        game.close();
    }

    private ServerPlayer bob() {
        return game.host.player("Bob");
    }

    private ItemStack held() {
        return bob().m_21120_(InteractionHand.MAIN_HAND);
    }

    /** Puts a fresh blank of the template into Bob's main hand. */
    private ItemStack blank(String template) {
        ItemStack s = PassportService.makeBlank(game.host.server(), store.templates.get(template), "Dev");
        bob().m_21008_(InteractionHand.MAIN_HAND, s);
        return s;
    }

    private static Map<String, String> values() {
        return new HashMap<>(Map.of("surname", "Müller", "name", "Erika", "nationality", "DEUTSCH",
                "sex", "F", "birth", "12.08.1990", "birthPlace", "Berlin"));
    }

    /** The held blank is issued with these inputs; returns what was printed. */
    private String issue(Map<String, String> values, byte[] photo, int[] sig) {
        PassportService.issue(bob(), InteractionHand.MAIN_HAND, values, photo, sig);
        return game.type();
    }

    private String issue() {
        return issue(values(), png(96, 128, false), SIG);
    }

    static byte[] png(int w, int h, boolean noise) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Random r = new Random(7);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) img.setRGB(x, y, noise ? r.nextInt() : 0x336699 + x);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    private String verifyLines() {
        return PassportService.verify(game.host.server(), held()).lines().stream().map(L::t).toList().toString();
    }

    @Test
    void blankMustBeOnRecordUnusedUnforgedUnrevokedAndOfAnApprovedTemplate() {
        ItemStack copy = blank("T0001").m_41777_();
        assertTrue(issue().contains("Паспорт оформлен. Номер: C 000001."));
        assertTrue(issue().contains("Паспорт уже оформлен."));
        bob().m_21008_(InteractionHand.MAIN_HAND, copy);                       // a copy of the used blank
        assertTrue(issue().contains("Бланк недействителен (подделан, использован или из другого мира)."));
        blank("T0001").m_41783_().m_128469_("RealPass").m_128359_("Issuer", "Bob");   // forged issuer
        assertTrue(issue().contains("Бланк недействителен"));
        store.passes.get(NbtCodec.readPass(blank("T0001")).passId).revoked = true;
        assertTrue(issue().contains("Бланк отозван администрацией."));
        blank("T0001");
        game.type("console /seal template revoke T0001");
        assertTrue(issue().contains("Шаблон этого бланка недоступен."));
        assertEquals("C 000001", store.passes.values().stream().filter(r -> !r.number.equals("BLANK")).findFirst().get().number);
    }

    @Test
    void fieldsArePhotoAndSignatureAreValidated() {
        blank("T0001");
        Map<String, String> v = values();
        v.put("birth", "1990-08-12");
        assertTrue(issue(v, png(96, 128, false), SIG).contains("Поле «GEBURTSTAG / DATE OF BIRTH»: дата в формате ДД.ММ.ГГГГ."));
        v = values();
        v.remove("surname");
        v.put("name", " \t ");
        assertTrue(issue(v, png(96, 128, false), SIG).contains("Заполните поля: NAME / SURNAME, VORNAMEN / GIVEN NAMES."));
        assertTrue(issue(values(), null, SIG).contains("Добавьте фото."));
        assertTrue(issue(values(), "not a png at all, just some text here".getBytes(), SIG).contains("Фото не подходит (PNG до 16 КБ)."));
        byte[] big = png(200, 200, true);
        assertTrue(big.length > 16000);
        assertTrue(issue(values(), big, SIG).contains("Фото не подходит"));
        assertTrue(issue(values(), png(600, 20, false), SIG).contains("Фото не подходит"));   // a side over 512
        assertTrue(issue(values(), png(96, 128, false), new int[]{1, 2, 3, 4, 5, 6, 7}).contains("Нарисуйте подпись."));
        assertTrue(issue(values(), png(96, 128, false), new int[]{1, 2, 3, 4, 5, 6, 7, 96 << 8}).contains("Нарисуйте подпись."));
        assertTrue(store.assets.isEmpty());                                   // nothing stored by a refusal
        v = values();
        v.put("birth", "1/2/90");                                             // only the shape of a date counts
        v.put("surname", "M\u0007ü" + "x".repeat(100));
        v.put("issued", "01.01.1900");                                        // never taken from the client
        assertTrue(issue(v, png(96, 128, false), SIG).contains("Паспорт оформлен."));
        PassportModel p = NbtCodec.readPass(held());
        assertEquals("1/2/90", p.values.get("birth"));
        assertEquals("M ü" + "x".repeat(57), p.values.get("surname"));
        assertFalse(p.values.containsKey("issued"));
        assertEquals(TODAY, p.date);
    }

    @Test
    void serialsTakeThePrefixAndASixDigitCounterWithAStoredPhoto() {
        blank("T0001");
        issue();
        PassportModel p = NbtCodec.readPass(held());
        assertEquals("C 000001", p.serial);
        assertEquals(store.secCode(p.passId), p.sec);
        assertEquals("C 000001", store.passes.get(p.passId).number);
        assertEquals(bob().m_20148_().toString(), store.assets.get(p.photo).ownerUuid);
        PassportTemplate bare = store.templates.get("T0001").copy();
        bare.serialPrefix = "";
        PassportService.submitTemplate(game.host.player("Dev"), bare, null);    // T0002, approved for an issuer
        blank("T0002");
        issue();
        assertEquals("000002", NbtCodec.readPass(held()).serial);
        assertTrue(verifyLines().contains("Паспорт Германии № 000002, выдан " + TODAY));
    }

    @Test
    void photosAreCappedPerPlayerAndEmblemsBySize() {
        for (int i = 0; i < 20; i++) {
            DocStore.AssetRec a = new DocStore.AssetRec();
            a.ownerUuid = bob().m_20148_().toString();
            a.kind = "photo";
            store.assets.put("X" + i, a);
        }
        blank("T0001");
        assertTrue(issue().contains("Слишком много загруженных фото. Обратитесь к администрации."));
        assertEquals(20, store.assets.size());
        PassportTemplate t = store.templates.get("T0001").copy();
        PassportService.submitTemplate(bob(), t, png(200, 200, true));
        assertTrue(game.type().contains("Эмблема не подходит: PNG до 16 КБ."));
        PassportService.submitTemplate(bob(), t, png(64, 64, false));
        assertEquals("emblem", store.assets.get(store.templates.get("T0003").emblem).kind);   // T0002 went to the refusal
    }

    @Test
    void templatesAreAutoApprovedForIssuersAndAtMostFourPendingOtherwise() {
        StampModel seal = new StampModel();
        seal.org = "Amt";
        DocService.submitStamp(game.host.player("Dev"), seal, null);         // S0001, approved
        PassportTemplate t = store.templates.get("T0001").copy();
        t.autoStampId = "S0001";
        PassportService.submitTemplate(game.host.player("Dev"), t, null);
        assertTrue(game.type().contains("Шаблон T0002 «Паспорт Германии» создан. Выдать бланк: /seal passport give T0002 <игрок>"));
        assertTrue(store.templates.get("T0002").approved);
        for (int i = 0; i < 5; i++) PassportService.submitTemplate(bob(), t, null);
        assertTrue(game.type().contains("У вас уже 4 шаблонов на утверждении."));
        assertEquals(6, store.templates.size());
        assertEquals("", store.templates.get("T0003").autoStampId);            // only an issuer's template keeps it
        t.fields.clear();
        PassportService.submitTemplate(game.host.player("Dev"), t, null);
        assertTrue(game.type().contains("Добавьте хотя бы одно поле."));
        blank("T0002");
        issue();
        DocModel.StampRef auto = NbtCodec.readPass(held()).stamps.get(0);    // the auto stamp on the data page
        assertEquals("S0001", auto.id);
        assertEquals(0, auto.page);
        assertTrue(verifyLines().contains("Печать «Amt»"));
    }

    @Test
    void bordermarksAndVisasGoOnVisaPagesAndAPastVisaReadsExpired() {
        for (int kind = 1; kind <= 2; kind++) {
            StampModel m = new StampModel();
            m.kind = kind;
            m.org = kind == 1 ? "Grenze" : "Konsulat";
            DocService.submitStamp(game.host.player("Dev"), m, null);       // S0001 border mark, S0002 visa
        }
        blank("T0001");
        issue();
        game.type("console /seal stamp give S0001 Bob", "console /seal stamp give S0002 Bob");
        DocModel.StampRef onData = new DocModel.StampRef("S0001", 0, 500, 500, 0, 100);
        DocService.placeStamp(bob(), InteractionHand.MAIN_HAND, "S0001", onData, 0);
        assertTrue(game.type().contains("Пограничные штампы и визы ставятся на страницы для виз"));
        DocModel.StampRef exit = new DocModel.StampRef("S0001", 2, 500, 500, 0, 100);
        exit.dir = 2;
        DocService.placeStamp(bob(), InteractionHand.MAIN_HAND, "S0001", exit, 0);
        DocService.placeStamp(bob(), InteractionHand.MAIN_HAND, "S0002", null, 45);   // no such term: 30 days
        PassportModel p = NbtCodec.readPass(held());
        assertEquals(2, p.stamps.get(0).page);
        DocModel.StampRef visa = p.stamps.get(1);
        assertEquals(1, visa.page);                                          // the first visa page with room
        assertTrue(visa.num.matches("V\\d{8}"));
        String until = LocalDate.now().plusDays(30).format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
        assertEquals(until, visa.until);
        String lines = verifyLines();
        assertTrue(lines.contains("Выезд " + TODAY + ", Grenze"), lines);
        assertTrue(lines.contains("(туристическая) до " + until + ", Konsulat]"), lines);
        visa.until = "01.01.2000";                                           // as if its end date had passed
        store.passes.get(p.passId).rehash(store.hmac(p.canonical()));
        NbtCodec.writePass(held(), p);
        assertTrue(verifyLines().contains("до 01.01.2000, Konsulat — ИСТЕКЛА"));
    }
}
