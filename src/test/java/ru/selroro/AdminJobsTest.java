/*
 * Drives the admin panel end to end through a GameConsole started on a fresh temporary game folder
 * in each test. Each test types console lines such as key presses, clicks and commands, then
 * asserts on the captured output, on the toast read back from the open UiScreen and on items in
 * player inventories. The row and paper helpers turn list positions into click coordinates and
 * measure light pixels in screenshots. The tests cover who may open the panel and which tabs are
 * active, a stamp and a passport template going from request to deletion, and revoking and
 * restoring registry entries.
 */
package ru.selroro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import net.minecraft.world.entity.player.Inventory;
import net.minecraftforge.server.permission.PermissionAPI;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.selroro.client.ui.UiScreen;

/** Jobs 4 and 26: the admin panel opened by K or /seal admin and driven through its widgets at the host console. */
class AdminJobsTest {
    /**
     * JUnit supplies a new empty folder for each test; it serves as the game folder and is also
     * where paper reads its screenshots from.
     */
    @TempDir
    Path dir;

    /**
     * Assigned inside each test rather than in a setup method, so stop has to cope with a test
     * that failed before creating it.
     */
    private GameConsole game;

    @AfterEach
    void stop() {
        // The null check covers a test that threw before assigning game; closing stops the host so
        // the next test starts a new one.
        if (game != null) game.close();
    }

    /**
     * Returns only what was printed since the previous type or click, so each assertion sees just
     * the effect of its own lines.
     */
    private String type(String... lines) {
        return game.type(lines);
    }

    /** Clicks list row i of the panel (rows start at y 90, 24 px apart). */
    private String row(int i) {
        // Clicks at x 120 and y 100 + 24·i, so row(0) clicks 120 100 and row(2) clicks 120 148;
        // the result is what that click printed.
        return type("click 120 " + (100 + 24 * i));
    }

    /** The panel's message: the toast the last AdminData put on the open screen. */
    private static String message() throws ReflectiveOperationException {
        // Reads the private field by reflection from whichever screen is open at the moment, so it
        // must be called while the panel is still shown.
        return (String) GameConsole.screenField(UiScreen.class, "toast");
    }

    /** Share of light (paper) pixels in a GUI-px box of a screenshot: the preview drawn in the details card. */
    private double paper(String shot, int x1, int y1, int x2, int y2) throws IOException {
        // The box is given in GUI pixels and the screenshot is at twice that scale, hence the
        // doubled loop bounds: the box 400,160 to 490,230 covers 180 × 140 = 25200 image pixels.
        BufferedImage img = ImageIO.read(dir.resolve(shot).toFile());
        int light = 0, all = 0;
        for (int y = y1 * 2; y < y2 * 2; y++) {
            for (int x = x1 * 2; x < x2 * 2; x++, all++) {
                int c = img.getRGB(x, y);
                // A pixel counts as light when red, green and blue add up to more than 600 of 765:
                // 230+220+200 = 650 counts, while 200+200+190 = 590 does not.
                if (((c >> 16) & 255) + ((c >> 8) & 255) + (c & 255) > 600) light++;
            }
        }
        // An empty box (x2 ≤ x1 or y2 ≤ y1) leaves all at 0, and the division then gives NaN,
        // which fails every > comparison.
        return (double) light / all;
    }

    @Test
    void kKeyAndSealAdminOpenThePanelWithTheTabsOfTheRights() {
        game = new GameConsole(dir);
        // Dev, the default player, opens the panel with K; the output must show both the request
        // reaching the server and the screen opening.
        String open = type("key k");
        assertTrue(open.contains("[net] C->S AdminOpen from Dev") && open.contains("[screen] AdminScreen"), open);
        // The screen dump lists each widget with its state; the regex requires all three tabs to
        // be active for Dev and to appear in this order.
        String tabs = type("screen");
        assertTrue(tabs.matches("(?s).*\"Печати\" at \\S+ \\S+ active.*\"Паспорта\" at \\S+ \\S+ active.*"
                + "\"Реестр\" at \\S+ \\S+ active.*"), tabs);
        // Refresh sends a new request, which the server answers with an AdminData packet to Dev.
        assertTrue(game.click("Обновить").contains("[net] S->C AdminData to Dev"));
        type("key esc");
        assertTrue(type("/seal admin").contains("[screen] AdminScreen"));

        type("login Ann", "login Bob");
        // Ann is given only the passport-issue permission, so she should see the stamps tab
        // inactive, the other two tabs active and the immediate-install option.
        PermissionAPI.standinSet(game.host.player("Ann").m_20148_(), Perms.PASSPORT_ISSUE, true);
        type("switch Ann", "key k");
        String ann = type("screen");
        assertTrue(ann.matches("(?s).*\"Печати\" at \\S+ \\S+ inactive.*\"Паспорта\" at \\S+ \\S+ active.*"
                + "\"Реестр\" at \\S+ \\S+ active.*\"Установить сразу\".*"), ann);

        // Bob has no permission: the command is refused in chat, and the key produces a chat
        // notice instead of opening the screen.
        type("switch Bob");
        assertTrue(type("/seal admin").contains("[chat Bob] Недостаточно прав."));
        String k = type("key k");
        assertTrue(k.contains("[chat Bob] [Документы] Панель администрации доступна только администрации."), k);
        assertFalse(k.contains("[screen] AdminScreen"));
    }

    @Test
    void pendingStampFromBobIsApprovedGivenRevokedRestoredAndDeleted() throws Exception {
        game = new GameConsole(dir);
        // Bob, who is not an admin, designs and submits a stamp, which leaves S0001 pending.
        type("login Bob", "switch Bob", "/seal stamp designer");
        game.click("Например, Мэрия Новограда");
        type("type Мэрия Бобграда");
        game.click("| — перенос строки");
        type("type ГЕРБ");
        assertTrue(game.click("Отправить на утверждение").contains("Макет S0001 «Мэрия Бобграда» отправлен"));

        type("switch Dev", "key k");
        // The stamps tab label carries the number of pending items, here 1.
        assertTrue(type("screen").contains("\"Печати  1\""));
        game.click("Ожидают решения");
        // The request line may show up in the output of the row click or of the screenshot that
        // follows, so both outputs are searched together.
        String asked = row(0) + type("shot " + dir.resolve("a.png"));
        assertTrue(asked.contains("C->S StampRequest from Dev"), asked);
        type("shot " + dir.resolve("stamp.png"));
        // At least half of the details card's preview box must be light, which shows the stamp
        // preview was drawn on paper.
        assertTrue(paper("stamp.png", 400, 160, 490, 230) > 0.5);
        String ok = game.click("Утвердить");
        assertTrue(ok.contains("[chat Bob] [Документы] Ваш макет печати S0001 «Мэрия Бобграда» утверждён."), ok);
        assertEquals("Печать S0001 «Мэрия Бобграда» утверждена.", message());
        assertFalse(type("screen").contains("Утвердить"));  // no longer pending: the filter hides it

        // Back on the full list the stamp is selected again, Bob is picked as the recipient and
        // one stamp is given; it lands in Bob's first slot with the stamp id in its tag.
        game.click("Все");
        row(0);
        game.click("Bob");
        assertTrue(game.click("Выдать печать (1)").contains("[chat Bob] [Документы] Вам выдана печать «Мэрия Бобграда»."));
        assertEquals("Печать S0001 выдана: Bob.", message());
        Inventory bob = game.host.player("Bob").m_150109_();
        assertEquals("S0001", bob.m_8020_(0).m_41783_().m_128461_("StampId"));

        game.click("Отозвать");
        // Revoke, restore and delete each answer with a new toast; after the deletion, the stamp
        // list command reports that there are no stamps.
        assertTrue(message().startsWith("Печать S0001 отозвана"));
        game.click("Восстановить");
        assertEquals("Печать S0001 «Мэрия Бобграда» восстановлена.", message());
        game.click("Удалить");
        assertEquals("Печать S0001 удалён из реестра.", message());
        assertTrue(type("/seal stamp list").contains("Печатей пока нет."));
    }

    @Test
    void presetFromTheGridThenWheelSelectPreviewGiveBlanksRevokeApproveDeleteAndEditor() throws Exception {
        game = new GameConsole(dir);
        type("login Bob");
        // Installs eleven presets from the console; clicking Germany in the panel's grid then
        // installs a twelfth, which receives the id T0012.
        for (String k : new String[]{"fr", "it", "es", "pl", "gb", "nl", "se", "no", "fi", "ua", "cz"}) {
            type("console /seal template preset " + k);
        }
        type("key k");
        game.click("Паспорта");
        game.click("Германия");
        assertEquals("Шаблон T0012 «Паспорт Германии» установлен и утверждён.", message());

        // The scroll is reported as handled; after it, row 0 is the template that the later toasts
        // name as T0003.
        assertTrue(type("scroll 100 200 -1").contains("handled"));  // two rows down
        String asked = row(0) + type("shot " + dir.resolve("a.png"));
        assertTrue(asked.contains("C->S TemplateRequest from Dev"), asked);
        type("shot " + dir.resolve("tpl.png"));
        // The threshold is lower than for stamps: at least 30 % of the template preview box must
        // be light.
        assertTrue(paper("tpl.png", 400, 150, 490, 220) > 0.3);

        // Revoking returns the template to the pending filter, where it is found and approved
        // again.
        game.click("Отозвать шаблон");
        assertEquals("Шаблон T0003 отозван: новые бланки по нему не оформляются.", message());
        game.click("Ожидают решения");
        row(0);
        game.click("Утвердить");
        assertEquals("Шаблон T0003 «Паспорт Испании» утверждён.", message());

        game.click("Все");
        // Row 2 of the full list must be that same T0003, as the toast after giving confirms.
        row(2);
        game.click("Bob");
        // Each + raises the blank count by one from 1, so two clicks give 3, which the button
        // label then shows.
        game.click("+");
        game.click("+");
        assertTrue(game.click("Выдать 3 бланка · игроков: 1").contains("[chat Bob] [Документы] Вам выдано бланков: 3"));
        assertEquals("Бланки «Паспорт Испании» (3 шт.) выданы: Bob.", message());
        Inventory bob = game.host.player("Bob").m_150109_();
        // The three blanks occupy slots 0 to 2, each with the template id under its RealPass tag.
        for (int i = 0; i < 3; i++) assertEquals("T0003", bob.m_8020_(i).m_41737_("RealPass").m_128461_("Template"));

        game.click("Удалить");
        assertEquals("Шаблон T0003 «Паспорт Испании» удалён.", message());
        // Once the template is deleted, the editor button opens the designer, and choosing a
        // preset there opens the template screen.
        game.click("Открыть в редакторе");
        assertTrue(game.click("Турция").contains("[screen] PassportTemplateScreen"));
    }

    @Test
    void issuedDocumentFoundInTheRegistryIsRevokedAndRestored() throws Exception {
        game = new GameConsole(dir);
        // Dev takes a blank, fills in the number, issuer and text, signs with a single nine-point
        // stroke and issues it, so the registry holds document 42/2026.
        type("take 1", "hold 0", "use");
        game.click("42/2026");
        type("type 42/2026");
        game.click("Кто выпускает документ");
        type("type Мэрия Новограда");
        type("click 100 212", "type Выдать справку.");
        game.click("Подписать и выпустить");
        type("press 230 170", "drag 260 140", "drag 290 190", "drag 320 140", "drag 350 190", "drag 380 150",
                "drag 400 190", "drag 420 150", "release 440 190");
        assertTrue(game.click("Выпустить").contains("выпущен и подписан"));

        type("key k");
        game.click("Реестр");
        game.click("Номер, автор или id");
        // Pressing Enter in the search field sends a new AdminOpen request.
        assertTrue(type("type 42/2026", "key enter").contains("C->S AdminOpen from Dev"));
        row(0);
        game.click("Аннулировать");
        assertEquals("Документ 42/2026 аннулирован.", message());
        // Once the document is revoked, the action button becomes the one that restores it.
        assertTrue(type("screen").contains("\"Вернуть в силу\""));
        type("key esc");
        // Verify, run with the document still held, now reports it as revoked.
        assertTrue(type("/seal verify").contains("[chat Dev] [Документы] ДОКУМЕНТ ОТОЗВАН"));

        type("key k");
        game.click("Реестр");
        game.click("Номер, автор или id");
        type("type 42/2026");
        // The Find button runs the same search as Enter did earlier.
        game.click("Найти");
        row(0);
        game.click("Вернуть в силу");
        assertEquals("Документ 42/2026 снова действителен.", message());
        type("key esc");
        assertTrue(type("/seal verify").contains("[chat Dev] [Документы] ПОДЛИННЫЙ ДОКУМЕНТ"));

        // A blank of preset de is given to Dev so that a search for its word finds a passport
        // record.
        type("console /seal template preset de", "console /seal passport give T0001 Dev", "key k");
        game.click("Реестр");
        game.click("Номер, автор или id");
        type("type бланк", "key enter");
        row(0);
        game.click("Аннулировать");  // a passport record: sent with count 1
        // The number in the toast is not fixed, so only its start and end are checked.
        assertTrue(message().startsWith("Паспорт ") && message().endsWith(" аннулирован."), message());
    }
}
