/*
 * Follows the document item from a blank to an export. Each test starts its own host on a
 * temporary folder and drives it through typed console lines, widget clicks and screenshots. The
 * static helpers are shared: issue fills and signs a blank, and sign draws the stroke the
 * signature screen needs, so most tests begin from an issued document in Dev's main hand. Results
 * are checked in printed output, in the document decoded from the held stack, in the server's
 * DocStore and in pixel differences between screenshots.
 */
package ru.selroro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.selroro.data.DocStore;
import ru.selroro.data.NbtCodec;
import ru.selroro.model.DocModel;

/** Jobs 2, 3, 5, 6, 7, 14-17 and 19 for documents, typed at the host's console and driven through the screens. */
class DocumentJobsTest {
    @TempDir
    Path dir;

    private GameConsole game;

    @BeforeEach
    void start() {
        // The empty type call consumes the host's start output, so the first call inside a test
        // returns only its own lines.
        game = new GameConsole(dir);
        game.type();
    }

    @AfterEach
    void stop() {
        // Stops the host after every test, including a failing one, so no host carries over into
        // the next test.
        game.close();
    }

    private String type(String... lines) {
        return game.type(lines);
    }

    /** Draws one stroke of that many points on the signature canvas. */
    static String sign(GameConsole game, int points) {
        // A stroke of n points is one press, n-1 drags and a release; each drag steps 28 px to the
        // right, with y 240 for odd i and 200 for even i. For example, 3 points give press 120
        // 200, drag 148 240, drag 176 200, release 400 220.
        List<String> l = new ArrayList<>(List.of("press 120 200"));
        for (int i = 1; i < points; i++) l.add("drag " + (120 + 28 * i) + " " + (i % 2 == 0 ? 200 : 240));
        l.add("release 400 220");
        return game.type(l.toArray(String[]::new));
    }

    /** From a blank out of the tab: the form filled, signed and issued; returns what issuing printed. */
    static String issue(GameConsole game) {
        // Takes one blank into the held slot and opens it with use; the form is then filled as
        // number, issuer and text, followed by nine signature points, which pass the length check
        // tested below.
        game.type("take 1", "use");
        game.click("42/2026");
        game.type("type 7/А");
        game.click("Кто выпускает документ");
        game.type("type Мэрия Города");
        game.click("Текст документа…");
        game.type("type Постановляю: высадить деревья.");
        game.click("Подписать и выпустить");
        sign(game, 9);
        // Returns the output of the final issue click, so callers can check the chat confirmation.
        return game.click("Выпустить");
    }

    private ItemStack held() {
        // Read anew on every call, so it reflects the held stack after the most recent save or
        // issue.
        return game.host.player("Dev").m_21120_(InteractionHand.MAIN_HAND);
    }

    private BufferedImage shot(String name) throws IOException {
        File f = dir.resolve(name).toFile();
        type("shot " + f);
        return ImageIO.read(f);
    }

    /** Pixels (at the 2x screenshot scale) that differ inside a GUI rectangle. */
    static int changed(BufferedImage a, BufferedImage b, int x0, int y0, int x1, int y1) {
        // The bounds are GUI pixels doubled to screenshot pixels; both images must be at least
        // that large, or getRGB throws.
        int n = 0;
        for (int y = y0 * 2; y < y1 * 2; y++)
            for (int x = x0 * 2; x < x1 * 2; x++) if (a.getRGB(x, y) != b.getRGB(x, y)) n++;
        return n;
    }

    @Test
    void itemNamesAndTooltipsComeFromTheDocument() {  // job 2
        // A fresh blank shows a generic name and tooltip; after issue, the name, organisation and
        // author come from the filled form.
        assertTrue(type("take 1", "inv").contains("slot 0 [main]: 1 x Документ\n[inv]   | ПКМ — заполнить и подписать"));
        issue(game);
        String inv = type("inv");
        assertTrue(inv.contains("slot 0 [main]: 1 x Постановление № 7/А\n[inv]   | Мэрия Города\n[inv]   | Автор: Dev, "), inv);
        assertTrue(inv.contains("| Подписей: 1, печатей: 0"), inv);
    }

    @Test
    void issuedPropertyChoosesTheIssuedModel() throws IOException {  // job 3
        // inv dumps the item's issued property, which goes from 0 to 1 on issue. Spaces are
        // stripped from the model JSON, so its formatting does not matter to the override match.
        assertTrue(type("take 1", "inv").contains("signedsealed:issued = 0.0"));
        issue(game);
        assertTrue(type("inv").contains("signedsealed:issued = 1.0"));
        String model = new String(getClass().getResourceAsStream("/assets/signedsealed/models/item/document.json").readAllBytes());
        assertTrue(model.replace(" ", "").contains("{\"predicate\":{\"signedsealed:issued\":1},\"model\":\"signedsealed:item/document_issued\"}"), model);
    }

    @Test
    void formPreviewsLiveSavesDraftAndCloseKeepsEdits() throws IOException {  // job 14
        type("take 1", "use");
        BufferedImage before = shot("a.png");
        game.click("Приказ");
        game.click("Кто выпускает документ");
        type("type Мэрия Города");
        // More than 2000 changed pixels in the page box show that the preview followed the typed
        // organisation without any save.
        assertTrue(changed(before, shot("b.png"), 340, 30, 570, 350) > 2000, "the page preview changes");
        game.click("Сохранить черновик");
        // Saving a draft renames the held item after the chosen document type.
        assertTrue(type("inv").contains("slot 0 [main]: 1 x Черновик: Приказ"));
        game.click("О чём документ");
        // Escape closes the form with unsaved edits, yet the held stack then carries the new
        // subject and is still not issued.
        type("type О деревьях", "key escape");
        DocModel d = NbtCodec.readDoc(held());
        assertEquals("Мэрия Города", d.org);
        assertEquals("О деревьях", d.subject);
        assertFalse(d.issued);
    }

    @Test
    void signingIssuesIntoTheRegistryOnlyWithALongEnoughSignature() {  // job 15
        type("take 1", "use");
        game.click("Подписать и выпустить");
        // Without an organisation and text, the issue button must not open the signature screen.
        assertFalse(type("screen").contains("SignatureScreen"), "no organisation and text: no signature");
        game.click("Кто выпускает документ");
        type("type Мэрия Города");
        game.click("Текст документа…");
        type("type Постановляю: высадить деревья.");
        game.click("Подписать и выпустить");
        sign(game, 5);
        // Five points alone do not pass the check and the click does nothing; four more points,
        // drawn as a second stroke, do.
        assertTrue(game.click("Выпустить").contains("-> nothing"), "a five-point signature cannot issue");
        sign(game, 4);
        String out = game.click("Выпустить");
        assertTrue(out.contains("[chat Dev] [Документы] Постановление выпущен и подписан."), out);
        DocModel d = NbtCodec.readDoc(held());
        // The registry entry keyed by the document id must match the item's author and date.
        DocStore.Rec r = DocStore.get(game.host.server()).docs.get(d.docId);
        assertEquals("Dev", r.author);
        assertEquals(d.date, r.date);
        assertEquals(11, d.sigs.get(0).strokes.length);  // the style header, 5 points, a stroke break, 4 points
    }

    @Test
    void verifyAnswersForTheHeldDocument() {  // job 5
        // With an empty hand, verify answers that the held thing is not a document.
        assertTrue(type("/seal verify").contains("[chat Dev] [Документы] НЕ ДОКУМЕНТ\n[chat Dev]  Это не документ."));
        issue(game);
        String out = type("/seal verify");
        assertTrue(out.contains("[chat Dev] [Документы] ПОДЛИННЫЙ ДОКУМЕНТ\n[chat Dev]  Постановление № 7/А от "), out);
        assertTrue(out.contains("[chat Dev]  Подпись: Dev"), out);
    }

    @Test
    void revokeMarksTheHeldDocumentForAdminsOnly() {  // job 6
        issue(game);
        type("login Bob");
        // Bob lacks the right and is refused; Dev, an admin, revokes the held document, and the
        // reply names it by its number.
        assertTrue(type("as Bob /seal revoke").contains("[chat Bob] Недостаточно прав."));
        assertTrue(type("/seal revoke").contains("[chat Dev] Документ 7/А аннулирован."));
        assertTrue(type("/seal verify").contains("[chat Dev] [Документы] ДОКУМЕНТ ОТОЗВАН"));
    }

    @Test
    void showOpensTheRemoteViewOnlyWithinTwelveBlocks() {  // job 7
        issue(game);
        type("login Bob", "switch Bob");
        // Dev shows the document to Bob while both are at their login spot; after the switch, the
        // reported screen is Bob's.
        String out = type("as Dev /seal show Bob");
        assertTrue(out.contains("[screen] RemoteViewScreen"), out);
        assertTrue(out.contains("[chat Dev] Вы показали документ игроку Bob."), out);
        assertTrue(type("screen").contains("RemoteViewScreen \"Документ\""));
        // Bob is teleported to x 100, and the second show is refused as out of range.
        type("key escape", "tp Bob 100 64 0");
        assertTrue(type("as Dev /seal show Bob").contains("[chat Dev] Игрок слишком далеко (до 12 блоков)."));
    }

    @Test
    void issuedViewVerifiesInThePanelWithUvLightAndLoupe() throws IOException {  // job 16
        issue(game);
        type("use");
        BufferedImage plain = shot("a.png");
        String out = game.click("Проверить подлинность");
        assertTrue(out.contains("S->C VerifyResult to Dev"), out);
        BufferedImage verified = shot("b.png");
        // The thresholds are counts of changed pixels: 500 in the verdict box, 20000 on the page
        // for UV light and 2000 in the loupe box.
        assertTrue(changed(plain, verified, 357, 200, 517, 350) > 500, "the verdict is drawn in the panel");
        game.click("УФ-свет");
        BufferedImage uv = shot("c.png");
        assertTrue(changed(verified, uv, 123, 28, 339, 334) > 20000, "UV light redraws the page");
        game.click("УФ-свет");
        game.click("Лупа");
        type("move 200 150");
        BufferedImage loupe = shot("d.png");
        // The reference shot comes from reopening the view and hovering the same point without the
        // loupe, so the loupe is the only difference.
        type("key escape", "use", "move 200 150");
        assertTrue(changed(shot("e.png"), loupe, 214, 20, 334, 140) > 2000, "the loupe is drawn beside the pointer");
    }

    @Test
    void anotherPlayerCoSignsOnceWithAPosition() {  // job 17
        issue(game);
        // Dev hands the issued document in slot 0 to Bob, who opens it and adds a signature with a
        // position.
        type("login Bob", "pass 0 Bob", "switch Bob", "use");
        game.click("Добавить подпись");
        game.click("Например, Секретарь");
        type("type Секретарь");
        sign(game, 9);
        assertTrue(game.click("Подписать").contains("[chat Bob] [Документы] Ваша подпись добавлена к документу."));
        assertTrue(type("/seal verify").contains("[chat Bob]  Подпись: Bob (Секретарь)"));
        type("use");
        // A second co-signature is blocked: for Bob, the add-signature button is now inactive.
        assertTrue(type("screen").contains("\"Добавить подпись\" at 365,88 144x20 inactive"));
    }

    @Test
    void exportWritesThePageAsPngAndPdf() throws IOException {  // job 19
        issue(game);
        type("use");
        game.click("Экспорт в PNG");
        game.click("Экспорт в PDF");
        Path pngFile, pdfFile;
        // The exports folder must hold exactly the two files written by the two export clicks.
        try (var s = Files.list(dir.resolve("signedsealed_exports"))) {
            List<Path> files = s.toList();
            assertEquals(2, files.size(), files.toString());
            pngFile = files.stream().filter(f -> f.toString().endsWith(".png")).findFirst().orElseThrow();
            pdfFile = files.stream().filter(f -> f.toString().endsWith(".pdf")).findFirst().orElseThrow();
        }
        // The PNG name is the lower-case document type, then the number with its slash replaced by
        // an underscore, then an 8-digit and a 6-digit group.
        assertTrue(pngFile.getFileName().toString().matches("постановление_7_А_\\d{8}-\\d{6}\\.png"), pngFile.toString());
        BufferedImage png = ImageIO.read(pngFile.toFile());
        // The exported page has a fixed size of 1240 by 1754 pixels.
        assertEquals(1240, png.getWidth());
        assertEquals(1754, png.getHeight());
        // Read as ISO-8859-1, so that every byte maps to one char and the PDF header and trailer
        // can be checked as text.
        String pdf = Files.readString(pdfFile, java.nio.charset.StandardCharsets.ISO_8859_1);
        assertTrue(pdf.startsWith("%PDF-") && pdf.strip().endsWith("%%EOF"));
    }
}
