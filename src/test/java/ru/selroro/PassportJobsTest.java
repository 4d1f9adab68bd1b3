/*
 * Exercises passports from template design through issue, viewing, visas and showing them to
 * others; each test starts its own host on a temporary folder. Helpers make PNG images at run
 * time, read the widget list from the screen dump to fill text fields in order, and issue Bob a
 * passport directly through PassportService so that tests can skip the form. Checks read
 * templates, assets and passport records from the server DocStore and decode the held stack with
 * NbtCodec. They also read private viewer fields by reflection and ask the client PassportCache
 * which images and templates a player was sent.
 */
package ru.selroro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.selroro.client.PassportCache;
import ru.selroro.client.screen.ViewerScreen;
import ru.selroro.client.ui.UiScreen;
import ru.selroro.data.DocStore;
import ru.selroro.data.NbtCodec;
import ru.selroro.model.DocModel;
import ru.selroro.model.PassportModel;
import ru.selroro.model.PassportTemplate;
import ru.selroro.server.PassportService;

/** Passport jobs 7, 8, 22-25 and the template/asset part of 28, typed at the host's console. */
class PassportJobsTest {
    @TempDir
    Path dir;

    /**
     * Assigned inside each test; stop skips closing while it is still null.
     */
    private GameConsole game;

    private String type(String... lines) {
        return game.type(lines);
    }

    @AfterEach
    void stop() {
        if (game != null) game.close();
    }

    /** A PNG photo made at run time. */
    static byte[] png(int w, int h) {
        // An RGB image with a light blue background and a skin-tone oval: for 120 by 160, the oval
        // starts at 30,26 and is 60 by 80.
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0x88BBEE));
        g.fillRect(0, 0, w, h);
        g.setColor(new Color(0xE0B090));
        g.fillOval(w / 4, h / 6, w / 2, h / 2);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // Writes to a byte stream in memory; any IOException is rethrown unchecked, so callers
            // need no throws clause.
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    private Path pngFile(String name) throws IOException {
        // Writes a 120 by 160 PNG into the test folder and returns its path, ready for a drop
        // command.
        return Files.write(dir.resolve(name), png(120, 160));
    }

    /** The widgets of the open screen: description, x, y, w, h. */
    private List<Object[]> widgets() {
        List<Object[]> out = new ArrayList<>();
        // Each match yields the widget's description, its position and its size from one line of
        // the screen dump.
        Matcher m = Pattern.compile("#\\d+ (.*) at (\\d+),(\\d+) (\\d+)x(\\d+)").matcher(type("screen"));
        while (m.find()) out.add(new Object[]{m.group(1), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)),
                Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5))});
        return out;
    }

    /** Clicks the text inputs of the open screen in order and types the non-empty values. */
    private void fill(String... values) {
        // Only widgets whose description starts with UiField count, kept in screen order. Values
        // are matched to fields by index, so an empty string skips a field, and more values than
        // fields makes get throw.
        List<Object[]> fields = widgets().stream().filter(w -> ((String) w[0]).startsWith("UiField")).toList();
        for (int i = 0; i < values.length; i++)
            if (!values[i].isEmpty()) type("click " + ((int) fields.get(i)[1] + 4) + " " + ((int) fields.get(i)[2] + 4), "type " + values[i]);
    }

    private ItemStack held(String name) {
        return game.host.player(name).m_21120_(InteractionHand.MAIN_HAND);
    }

    private DocStore store() {
        return DocStore.get(game.host.server());
    }

    /**
     * Nine ints passed as the signature argument of PassportService.issue.
     */
    private static final int[] SIG = {10, 20 | 10 << 8, 30 | 20 << 8, 40 | 12 << 8, 50 | 30 << 8, 60 | 18 << 8,
            70 | 25 << 8, 80 | 15 << 8, 90 | 22 << 8};

    /** Bob gets a "de" blank and issues it at the server, as the passport screen would send it. */
    private PassportModel issueForBob() {
        // Installs preset de as T0001 and puts a blank of it in Bob's hand, then issues it at the
        // server with a fixed photo and signature, bypassing the form.
        type("console /seal template preset de", "console /seal passport give T0001 Bob");
        PassportService.issue(game.host.player("Bob"), InteractionHand.MAIN_HAND, Map.of("surname", "Müller",
                "name", "Erika", "nationality", "DEUTSCH", "sex", "F", "birth", "12.08.1990", "birthPlace", "Berlin"),
                png(96, 128), SIG);
        return NbtCodec.readPass(held("Bob"));
    }

    /** Renders frames (the cover flip is timed by the clock) until the open cover's panel is built. */
    private void openCover() {
        game.click("Открыть паспорт");
        // The flip follows the clock, so frames are rendered with a pointer move and the screen is
        // dumped until the close button appears, for up to 2000 tries. If it never appears, the
        // loop ends silently and the later clicks fail.
        for (int i = 0; i < 2000 && !type("move 300 300", "screen").contains("Закрыть паспорт"); i++) Thread.onSpinWait();
    }

    @Test
    void designerEditsPresetFieldsEmblemCoverDecorAndSubmitsForApproval() throws IOException {
        game = new GameConsole(dir);
        type("login Bob", "switch Bob");
        // An unknown preset key is answered with the list of ready templates.
        assertTrue(type("/seal passport designer xx").contains("Готовые шаблоны: "));
        String open = type("/seal passport designer de", "screen");
        assertTrue(open.contains("[screen] PassportTemplateScreen") && open.contains("value=\"Паспорт Германии\""), open);
        // A file dropped onto the open designer becomes the emblem, and the remove-emblem button
        // appears after that.
        type("drop " + pngFile("emblem.png"));                       // the style tab, emblem from a file
        assertTrue(type("screen").contains("\"Убрать эмблему\" at"));
        game.click("Поля 12");
        game.click("+ Добавить поле");
        // The preset has 12 fields, so the added one is index 12 in the checks below; choosing
        // Date gives it type 1.
        type("click " + game.at("UiButton \"Дата\""));
        // The preview sits at 288,40 with 330 px for the 640 units; the new field is at 338,100 220x36.
        type("press 467 97", "drag 467 130", "drag 467 157", "release 467 157");   // move it down by ~116
        // Dragging the lower right corner resizes the field, so the checks require a width over
        // 220 and a height over 36.
        type("press 574 168", "drag 600 180", "release 600 180");                   // its corner: resize
        // The cover frame and the decor medallion are appended at the end of their lists, where
        // they are checked as types 4 and 2.
        game.click("Обложка");
        game.click("+ Рамка");
        game.click("Декор");
        game.click("+ Медальон");
        String sent = game.click("Отправить шаблон");
        // Bob is not an admin, so the template stays pending and Dev receives a chat note naming
        // the approve command.
        assertTrue(sent.contains("[chat Bob] [Документы] Шаблон T0001 «Паспорт Германии» отправлен на утверждение."), sent);
        assertTrue(sent.contains("[chat Dev] [Документы] Bob предлагает шаблон паспорта T0001 «Паспорт Германии». "
                + "Утвердить: /seal template approve T0001"), sent);
        PassportTemplate t = store().templates.get("T0001");
        assertFalse(t.approved);
        PassportTemplate.Field f = t.fields.get(12);
        assertEquals(1, f.type);
        assertEquals(338, f.x);
        // Dragging 60 screen px, from 97 to 157, is about 60 × 640 / 330 ≈ 116 units, so y goes
        // from 100 to about 216, above 200, while x stays 338.
        assertTrue(f.y > 200 && f.w > 220 && f.h > 36, f.y + " " + f.w + "x" + f.h);
        // The emblem id refers to an asset stored with kind emblem.
        assertEquals("emblem", store().assets.get(t.emblem).kind);
        assertEquals(4, t.cover.get(t.cover.size() - 1).type);
        assertEquals(2, t.decor.get(t.decor.size() - 1).type);
    }

    @Test
    void editorResetsDeletesFieldsAndRefusesAnEmptyTemplate() throws ReflectiveOperationException {
        game = new GameConsole(dir);
        type("/seal passport designer fr");
        game.click("Сбросить");
        // Reset restores the preset's default name, which the screen dump shows as the field
        // value.
        assertTrue(type("screen").contains("value=\"Паспорт гражданина\""));
        // Clicked by a fragment, because the tab label includes the current field count.
        type("click " + game.at("\"Поля "));
        // Deletes while the button is active, at most 16 times, so the loop cannot spin forever if
        // the count stops dropping.
        for (int i = 0; i < 16 && type("screen").matches("(?s).*\"Удалить поле\" at \\S+ \\S+ active.*"); i++) game.click("Удалить поле");
        assertTrue(type("screen").contains("\"Поля 0\""));
        // With no fields, the submit is refused on the client: no SubmitTemplate packet is sent,
        // only the toast is set.
        assertFalse(game.click("Отправить шаблон").contains("SubmitTemplate"));
        assertEquals("Добавьте хотя бы одно поле.", GameConsole.screenField(UiScreen.class, "toast"));
    }

    @Test
    void presetIsInstalledOnceAndASecondInstallNamesTheExistingId() {
        game = new GameConsole(dir);
        assertTrue(type("/seal template preset de").contains("Шаблон T0001 «Паспорт Германии» установлен и утверждён."));
        assertTrue(store().templates.get("T0001").approved);
        // A second install of the same preset is refused and names the existing id, so the store
        // still holds one template.
        assertTrue(type("/seal template preset de").contains("Шаблон «Паспорт Германии» уже установлен: T0001"));
        assertEquals(1, store().templates.size());
    }

    @Test
    void blankIsFilledWithPhotoAndSignatureAndIssued() throws Exception {
        game = new GameConsole(dir);
        type("console /seal template preset de", "login Bob", "switch Bob", "console /seal passport give T0001 Bob",
                "use", "move 1 1");
        assertFalse(game.click("Оформить паспорт").contains("IssuePassport"));       // refused in the template's order
        // The photo is asked for first, then the signature, then the first empty field by its
        // label; each refusal only sets the toast.
        assertEquals("Добавьте фото.", GameConsole.screenField(UiScreen.class, "toast"));
        type("drop " + pngFile("photo.png"));
        assertFalse(game.click("Оформить паспорт").contains("IssuePassport"));
        assertEquals("Нарисуйте подпись.", GameConsole.screenField(UiScreen.class, "toast"));
        game.click("Нарисовать подпись");
        // One press, six drags and a release at the last point; the stored signature must end up
        // with at least 8 ints.
        type("press 150 220", "drag 200 180", "drag 250 240", "drag 300 170", "drag 350 230", "drag 400 180",
                "drag 450 230", "drag 500 190", "release 500 190");
        game.click("Готово");
        assertFalse(game.click("Оформить паспорт").contains("IssuePassport"));
        assertEquals("Заполните поле «NAME / SURNAME».", GameConsole.screenField(UiScreen.class, "toast"));
        // Values go to the text fields in screen order; the first two become the surname and name,
        // as the inventory line shows.
        fill("Müller", "Erika", "DEUTSCH", "F", "12.08.1990", "Berlin");
        String issued = game.click("Оформить паспорт");
        // The first passport number issued is C 000001, and the same number is kept in the
        // server's passport record.
        assertTrue(issued.contains("[chat Bob] [Документы] Паспорт оформлен. Номер: C 000001."), issued);
        String inv = type("inv");
        assertTrue(inv.contains("Паспорт: Müller Erika") && inv.contains("Номер: C 000001"), inv);
        PassportModel p = NbtCodec.readPass(held("Bob"));
        assertEquals("12.08.1990", p.values.get("birth"));
        assertTrue(p.signature.length >= 8);
        // The photo is saved on the server as an asset of kind photo, with non-empty bytes.
        assertEquals("photo", store().assets.get(p.photo).kind);
        assertTrue(DocStore.loadAsset(game.host.server(), p.photo).length > 0);
        assertEquals("C 000001", store().passes.get(p.passId).number);
    }

    @Test
    void issuedPassportOpensTurnsVerifiesExportsAndTakesAVisaFromTheTray() throws Exception {
        game = new GameConsole(dir);
        type("login Bob");
        issueForBob();
        // Dev, an admin, designs a visa stamp that is approved at once, so it can be given to Bob
        // as S0001.
        type("/seal stamp designer");                              // Dev's visa design is approved at once
        game.click("Виза");
        type("click " + game.at("Мэрия Новограда"), "type Konsulat Novograd");
        game.click("Отправить на утверждение");
        type("/seal stamp give S0001 Bob", "switch Bob", "use");
        openCover();
        game.click("▶");
        // Turning forward reaches the visa spread, labelled as page 1 of 3.
        assertTrue(type("screen").contains("\"Визы 1 / 3\""));
        game.click("Проверить подлинность");
        assertEquals(2, GameConsole.screenField(ViewerScreen.class, "verifyStatus"));   // «Подлинный»
        game.click("УФ-свет");
        game.click("Лупа");
        assertTrue(type("screen").contains("UiButton \"Лупа\""));
        game.click("Экспорт в PNG");
        try (var files = Files.list(dir.resolve("signedsealed_exports"))) {
            assertTrue(files.anyMatch(f -> f.getFileName().toString().startsWith("passport_C_000001")));
        }
        String take = game.at("\"Взять печать\"");
        // The tray's first row is clicked 176 px to the left of the take-stamp button, at y 77,
        // which picks up the visa stamp.
        type("click " + take, "click " + (Integer.parseInt(take.split(" ")[0]) - 176) + " 77");  // the tray's first row
        // The working category and 180 days are chosen before the stamp is placed at 330,220.
        game.click("Рабочая");
        game.click("180");
        assertTrue(type("click 330 220").contains("[chat Bob] [Документы] Печать «Konsulat Novograd» поставлена."));
        DocModel.StampRef visa = NbtCodec.readPass(held("Bob")).stamps.get(0);
        assertEquals(1, visa.page);
        assertEquals(2, visa.cat);
        // The expected validity is today plus 180 days, formatted as dd.MM.yyyy like the stored
        // until value.
        String until = LocalDate.now().plusDays(180).format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
        assertEquals(until, visa.until);
        game.click("Проверить подлинность");
        assertEquals(2, GameConsole.screenField(ViewerScreen.class, "verifyStatus"));
        // The info lines are stored marked, so each is passed through L.t before the Russian text
        // is searched.
        String lines = ((List<?>) GameConsole.screenField(ViewerScreen.class, "infoLines")).stream().map(l -> L.t((String) l)).toList().toString();
        assertTrue(lines.contains("(рабочая) до " + until + ", Konsulat Novograd"), lines);
    }

    @Test
    void showSendsThePassportWithItsPhotoToAPlayerNearby() {
        game = new GameConsole(dir);
        type("login Bob", "login Carol");
        PassportModel p = issueForBob();
        type("switch Carol");
        // Carol receives the remote view along with the photo asset; the pointer move renders a
        // frame of the view.
        String shown = type("as Bob /seal show Carol", "move 300 300");
        assertTrue(shown.contains("[chat Bob] Вы показали паспорт игроку Carol.") && shown.contains("[screen] RemoteViewScreen")
                && shown.contains("AssetData to Carol"), shown);
        // The photo Bob showed is now in Carol's client cache.
        assertNotNull(PassportCache.INSTANCE.image(p.photo));
        assertTrue(type("screen").contains("\"Данные\""));        // the spreads turn once the template has come
        // Carol is teleported away, and the second show is refused as too far.
        type("key esc", "tp Carol 40 64 0");
        assertTrue(type("as Bob /seal show Carol").contains("Игрок слишком далеко (до 12 блоков)."));
    }

    @Test
    void templatesAndAssetsAreAnsweredOnlyWhereThePlayerMaySeeThem() throws IOException {
        game = new GameConsole(dir);
        type("login Bob", "login Carol");
        PassportModel p = issueForBob();
        type("switch Bob", "/seal passport designer de", "drop " + pngFile("emblem.png"));
        game.click("Отправить шаблон");                              // pending T0002 with its emblem
        String emblem = store().templates.get("T0002").emblem;
        type("switch Carol");
        assertNull(PassportCache.INSTANCE.image(p.photo));        // another's photo, not shown
        assertNull(PassportCache.INSTANCE.image(emblem));         // the emblem of a pending template
        assertNull(PassportCache.INSTANCE.template("T0009"));
        assertNull(PassportCache.INSTANCE.template("T0002"));
        // After one tick, the pending template T0002 has arrived and the unknown T0009 is marked
        // missing, while Bob's photo and the pending emblem stay absent.
        type("tick");
        assertNull(PassportCache.INSTANCE.image(p.photo));
        assertNull(PassportCache.INSTANCE.image(emblem));
        assertTrue(PassportCache.INSTANCE.templateMissing("T0009"));
        assertNotNull(PassportCache.INSTANCE.template("T0002"));
        // Bob shows his passport, the template is approved, and Carol logs out and back in.
        type("as Bob /seal show Carol", "move 300 300", "console /seal template approve T0002", "key esc",
                "logout Carol", "login Carol", "switch Carol");
        assertNull(PassportCache.INSTANCE.image(p.photo));        // the cache is new after the logout
        assertNull(PassportCache.INSTANCE.image(emblem));
        // The relogin cleared the cache, so anything present after this tick was sent anew.
        type("tick");
        assertNull(PassportCache.INSTANCE.image(p.photo));        // and the grant of the shown photo is forgotten
        assertNotNull(PassportCache.INSTANCE.image(emblem));      // an approved template's emblem is for all
    }
}
