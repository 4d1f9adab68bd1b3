package ru.selroro.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.server.permission.PermissionAPI;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.selroro.GameConsole;
import ru.selroro.ModItems;
import ru.selroro.Perms;
import ru.selroro.data.DocStore;
import ru.selroro.data.NbtCodec;
import ru.selroro.model.DocModel;
import ru.selroro.model.SigStyle;
import ru.selroro.model.StampModel;
import ru.selroro.server.DocService.Status;

/** The rules documents and stamps rest on: signatures, text cleaning, issuing, verdicts, co-signing, stamp limits and rights. */
class DocRulesTest {
    private static final InteractionHand MAIN = InteractionHand.MAIN_HAND;

    @TempDir
    Path dir;

    private GameConsole game;
    private ServerPlayer dev, bob;

    @BeforeEach
    void start() {
        game = new GameConsole(dir);
        game.type("login Bob");
        dev = game.host.player("Dev");
        bob = game.host.player("Bob");
    }

    @AfterEach
    void stop() {
        game.close();
    }

    /** A stroke of n points inside the 256x96 canvas. */
    private static int[] points(int n) {
        int[] a = new int[n];
        for (int i = 0; i < n; i++) a[i] = (i * 9) | ((i * 5 % 96) << 8);
        return a;
    }

    /** Runs the action and returns what it printed (the chat lines). */
    private String chat(Runnable action) {
        action.run();
        return game.type();
    }

    private ItemStack blankIn(ServerPlayer p) {
        p.m_21008_(MAIN, new ItemStack(ModItems.DOCUMENT.get()));
        return p.m_21120_(MAIN);
    }

    private static DocModel form(String org, String body) {
        DocModel d = new DocModel();
        d.org = org;
        d.body = body;
        return d;
    }

    /** A document Dev issued, in Dev's main hand. */
    private ItemStack issued() {
        blankIn(dev);
        DocService.saveOrIssue(dev, MAIN, form("Мэрия", "Текст"), points(8), true);
        return dev.m_21120_(MAIN);
    }

    private Status verdict(ItemStack s) {
        return DocService.verify(game.host.server(), s).status();
    }

    @Test
    void signatureNeedsEightPointsOnTheCanvas() {
        assertTrue(DocService.validSignature(points(8)));
        assertFalse(DocService.validSignature(points(7)));
        assertFalse(DocService.validSignature(new int[]{1, 2, 3, -1, 4, 5, -1, 6, 7}), "breaks are no points");
        assertFalse(DocService.validSignature(null));
        assertFalse(DocService.validSignature(new int[901]));
        int[] low = points(8);
        low[3] = 10 | (96 << 8);
        assertFalse(DocService.validSignature(low), "below the canvas");
        int[] wide = points(8);
        wide[3] = 1 << 16;
        assertFalse(DocService.validSignature(wide));
        int[] styled = new int[9];
        System.arraycopy(points(8), 0, styled, 1, 8);
        styled[0] = new SigStyle(SigStyle.NIB, 1, 3).header();
        assertTrue(DocService.validSignature(styled));
        styled[0] = -(2 + 15);  // brush 15 does not exist
        assertFalse(DocService.validSignature(styled));
        styled[0] = -7;
        styled[4] = -7;  // a header only counts first
        assertFalse(DocService.validSignature(styled));
    }

    @Test
    void textLosesControlsAndIsCutToItsLimit() {
        assertEquals("", DocService.clean(null, 10, false));
        assertEquals("a\nb", DocService.clean("a\r\nb", 10, true));
        assertEquals("a b", DocService.clean("a\r\nb", 10, false));
        assertEquals("x y", DocService.clean("\u0007x\u0085y\u007f", 10, false));
        assertEquals("  отступ", DocService.clean("  отступ \n", 20, true));
        assertEquals("abc", DocService.clean("abcdef", 3, false));
    }

    @Test
    void issuingNeedsRightsOrganisationTextAndASignatureAndHappensOnce() {
        DocModel full = form("Мэрия", "Текст");
        full.number = "123456789012345678901234";
        blankIn(dev);
        assertTrue(chat(() -> DocService.saveOrIssue(dev, MAIN, form("", "Текст"), points(8), true))
                .contains("Укажите организацию и текст документа."));
        assertEquals("Текст", NbtCodec.readDoc(dev.m_21120_(MAIN)).body, "the draft is kept");
        assertTrue(chat(() -> DocService.saveOrIssue(dev, MAIN, full, points(7), true))
                .contains("Нарисуйте подпись перед выпуском документа."));
        PermissionAPI.standinSet(dev.m_20148_(), Perms.SIGN, false);
        assertTrue(chat(() -> DocService.saveOrIssue(dev, MAIN, form("Артель", "Без права"), points(8), true))
                .contains("У вас нет права подписывать документы."));
        assertEquals("Без права", NbtCodec.readDoc(dev.m_21120_(MAIN)).body, "a refused issue keeps the draft");
        PermissionAPI.standinSet(dev.m_20148_(), Perms.SIGN, true);
        PermissionAPI.standinSet(dev.m_20148_(), Perms.CREATE, false);
        assertTrue(chat(() -> DocService.saveOrIssue(dev, MAIN, full, points(8), false))
                .contains("У вас нет права создавать документы."));
        PermissionAPI.standinSet(dev.m_20148_(), Perms.CREATE, true);
        DocService.saveOrIssue(dev, MAIN, full, points(8), true);
        DocModel d = NbtCodec.readDoc(dev.m_21120_(MAIN));
        assertTrue(d.issued);
        assertEquals("12345678901234567890", d.number);
        assertTrue(chat(() -> DocService.saveOrIssue(dev, MAIN, form("Другая", "Другой"), points(8), false))
                .contains("Этот документ уже выпущен и не может быть изменён."));
    }

    @Test
    void verifyTellsEachVerdict() {
        assertEquals(Status.NOT_DOC, verdict(new ItemStack(ModItems.STAMP.get())));
        assertEquals(Status.NOT_ISSUED, verdict(new ItemStack(ModItems.DOCUMENT.get())));
        ItemStack doc = issued();
        ItemStack before = doc.m_41777_();
        assertEquals(Status.OK, verdict(doc));

        ItemStack forged = doc.m_41777_();
        DocModel f = NbtCodec.readDoc(forged);
        f.body = "Иной текст";
        NbtCodec.writeDoc(forged, f);
        assertEquals(Status.FORGED, verdict(forged));
        ItemStack unknown = doc.m_41777_();
        DocModel u = NbtCodec.readDoc(unknown);
        u.docId = "00000000-0000-0000-0000-000000000000";
        NbtCodec.writeDoc(unknown, u);
        assertEquals(Status.UNKNOWN, verdict(unknown));

        bob.m_21008_(MAIN, doc);
        DocService.coSign(bob, MAIN, "Секретарь", points(8));
        assertEquals(Status.OK, verdict(doc));
        assertEquals(Status.OUTDATED, verdict(before), "the copy from before the co-signature");

        AdminService.setRevoked(game.host.server(), false, NbtCodec.readDoc(doc).docId, true);
        assertEquals(Status.REVOKED, verdict(doc));
        assertEquals(Status.FORGED, verdict(forged), "an edited revoked document is a forgery");
    }

    @Test
    void coSigningNeedsAnAuthenticDocumentAPositionAndAFreeLine() {
        ItemStack doc = issued();
        assertTrue(chat(() -> DocService.coSign(dev, MAIN, "Мэр", points(8))).contains("Вы уже подписали этот документ."));
        bob.m_21008_(MAIN, doc);
        assertTrue(chat(() -> DocService.coSign(bob, MAIN, " ", points(8))).contains("Укажите вашу должность."));
        assertTrue(chat(() -> DocService.coSign(bob, MAIN, "Секретарь", points(7))).contains("Нарисуйте подпись."));
        for (String name : new String[]{"Bob", "C", "D"}) {
            if (!name.equals("Bob")) game.type("login " + name);
            ServerPlayer p = game.host.player(name);
            p.m_21008_(MAIN, doc);
            DocService.coSign(p, MAIN, "Член", points(8));
        }
        assertEquals(4, NbtCodec.readDoc(doc).sigs.size());
        game.type("login E");
        ServerPlayer e = game.host.player("E");
        e.m_21008_(MAIN, doc);
        assertTrue(chat(() -> DocService.coSign(e, MAIN, "Член", points(8))).contains("На документе уже максимум подписей (4)."));
        AdminService.setRevoked(game.host.server(), false, NbtCodec.readDoc(doc).docId, true);
        assertTrue(chat(() -> DocService.coSign(e, MAIN, "Член", points(8))).contains("документ не прошёл проверку подлинности"));
    }

    private StampModel design(String org, int kind) {
        StampModel m = new StampModel();
        m.org = org;
        m.kind = kind;
        return m;
    }

    @Test
    void designsAreCheckedAndPlayersMayKeepFivePending() {
        assertTrue(chat(() -> DocService.submitStamp(bob, design(" ", 0), null)).contains("Укажите название организации."));
        StampModel picture = design("Мэрия", 0);
        picture.shape = StampModel.SHAPE_IMAGE;
        assertTrue(chat(() -> DocService.submitStamp(bob, picture, null)).contains("нужно изображение"));
        assertTrue(chat(() -> DocService.submitStamp(bob, design("Мэрия", 0), new byte[40])).contains("Файл PNG не подходит"));
        PermissionAPI.standinSet(bob.m_20148_(), Perms.DESIGN, false);
        assertTrue(chat(() -> DocService.submitStamp(bob, design("Мэрия", 0), null)).contains("нет права создавать макеты"));
        PermissionAPI.standinSet(bob.m_20148_(), Perms.DESIGN, true);
        StampModel odd = design("М".repeat(70), 9);
        odd.color = 0xFF123456;
        DocService.submitStamp(bob, odd, null);
        StampModel stored = DocStore.get(game.host.server()).stamps.get("S0001");
        assertEquals(60, stored.org.length());
        assertEquals(StampModel.KIND_VISA, stored.kind);
        assertEquals(0x123456, stored.color);
        assertTrue(stored.pending());
        for (int i = 0; i < 4; i++) DocService.submitStamp(bob, design("Мэрия", 0), null);
        assertTrue(chat(() -> DocService.submitStamp(bob, design("Мэрия", 0), null)).contains("У вас уже 5 неутверждённых макетов."));
        for (int i = 0; i < 6; i++) DocService.submitStamp(dev, design("Мэрия", 0), null);
        assertTrue(DocStore.get(game.host.server()).stamps.get("S0011").approved, "issuers are not limited");
    }

    @Test
    void placingNeedsAnApprovedSealInTheInventoryAndRoomOnThePage() {
        DocService.submitStamp(dev, design("Мэрия", 0), null);           // S0001
        DocService.submitStamp(dev, design("Граница", 1), null);         // S0002
        blankIn(dev);
        assertTrue(chat(() -> DocService.placeStamp(dev, MAIN, "S0001", null, 0)).contains("Эта печать должна лежать у вас в инвентаре."));
        AdminService.giveStamp(game.host.server(), "S0001", List.of(dev));
        AdminService.giveStamp(game.host.server(), "S0002", List.of(dev));
        assertTrue(chat(() -> DocService.placeStamp(dev, MAIN, "S0001", null, 0)).contains("Сначала выпустите и подпишите документ."));
        issued();
        assertTrue(chat(() -> DocService.placeStamp(dev, MAIN, "S0002", null, 0)).contains("Пограничный штамп можно поставить только в паспорт"));
        PermissionAPI.standinSet(dev.m_20148_(), Perms.APPLY, false);
        assertTrue(chat(() -> DocService.placeStamp(dev, MAIN, "S0001", null, 0)).contains("У вас нет права ставить печати."));
        PermissionAPI.standinSet(dev.m_20148_(), Perms.APPLY, true);
        for (int i = 0; i < 6; i++) DocService.placeStamp(dev, MAIN, "S0001", null, 0);
        assertTrue(chat(() -> DocService.placeStamp(dev, MAIN, "S0001", null, 0)).contains("На документе уже максимум печатей (6)."));
        DocModel d = NbtCodec.readDoc(dev.m_21120_(MAIN));
        assertEquals(DocModel.defaultPlacement("S0001", 5).canonical(), d.stamps.get(5).canonical());
        assertEquals(Status.OK, verdict(dev.m_21120_(MAIN)));
        AdminService.revokeStamp(game.host.server(), "S0001");
        blankIn(dev);
        issued();
        assertTrue(chat(() -> DocService.placeStamp(dev, MAIN, "S0001", null, 0)).contains("Эта печать недействительна или отозвана."));
    }
}
