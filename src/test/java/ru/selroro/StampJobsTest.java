/*
 * Exercises the stamp workflow through the same console, with commands typed as the default player
 * Dev or, through as and switch, as other logged-in players. Buttons are clicked by their labels
 * and screens by their coordinates in the designer and document screens. A fresh console is opened
 * and its boot output consumed before each test, then closed after it. Helpers build inputs (a
 * drawn logo, a PNG with a forged size header), take screenshots to compare previews, and set up a
 * document with an approved stamp so placement, verification and the stamp data exchange can be
 * checked. Results are read from chat lines, screen fields, the store's stamp map and the saved
 * image bytes.
 */
package ru.selroro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

import net.minecraft.world.InteractionHand;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.selroro.client.screen.StampDesignerScreen;
import ru.selroro.data.DocStore;
import ru.selroro.data.NbtCodec;
import ru.selroro.model.DocModel;
import ru.selroro.model.StampModel;

/** Jobs 11, 12, 18, 20, 21 and the stamp part of 28, typed at the host's console and driven through the screens. */
class StampJobsTest {
    @TempDir
    Path dir;

    private GameConsole game;

    @BeforeEach
    void start() {
        game = new GameConsole(dir);
        // Consumes the boot output so that each test's first type returns only its own lines.
        game.type();
    }

    @AfterEach
    void stop() {
        game.close();
    }

    private String type(String... lines) {
        return game.type(lines);
    }

    /** The local player designs a plain seal of that organisation in the designer and submits it. */
    private String design(String org) {
        type("/seal stamp designer");
        // Clicks the organisation field by its placeholder text so the following type goes into
        // it.
        game.click("Например, Мэрия Новограда");
        type("type " + org);
        // The submit click's output holds the chat replies, which callers check.
        return game.click("Отправить на утверждение");
    }

    /** A 200x160 picture: a dark disc with a white bar, on a white background. */
    private Path logo() throws IOException {
        // Disc spans 40..160 by 20..140 (120 across), and the white bar at 85..115 by 50..110 sits
        // inside it. A crop to the dark shape is therefore about 120 pixels a side, and its centre
        // falls in the bar.
        BufferedImage img = new BufferedImage(200, 160, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 200, 160);
        g.setColor(new Color(20, 20, 20));
        g.fillOval(40, 20, 120, 120);
        g.setColor(Color.WHITE);
        g.fillRect(85, 50, 30, 60);
        g.dispose();
        File f = dir.resolve("logo.png").toFile();
        ImageIO.write(img, "png", f);
        return f.toPath();
    }

    /** A real 8x8 PNG whose header is changed to claim 20000x20000 pixels. */
    private static byte[] hugeHeaderPng() {
        // In a PNG the IHDR width and height sit at bytes 16 and 20, after the 8-byte signature,
        // the 4-byte chunk length and the 4-byte chunk type, and both are overwritten with 20000.
        ByteBuffer b = ByteBuffer.wrap(PassportJobsTest.png(8, 8)).putInt(16, 20000).putInt(20, 20000);
        CRC32 crc = new CRC32();
        // The CRC covers the 4 type bytes from offset 12 plus the 13 data bytes, 17 in all, and is
        // written back at 29. The file therefore stays well formed and only its claimed size is
        // wrong.
        crc.update(b.array(), 12, 17);
        return b.putInt(29, (int) crc.getValue()).array();
    }

    private BufferedImage shot(String name) throws IOException {
        File f = dir.resolve(name).toFile();
        // The console writes the screenshot to the given file, which is then read back as an
        // image.
        type("shot " + f);
        return ImageIO.read(f);
    }

    @Test
    void designerCommandOpensTheDesignerForPlayersOnly() {  // job 11
        String out = type("/seal stamp designer");
        assertTrue(out.contains("[net] S->C OpenDesigner to Dev\n[screen] StampDesignerScreen"), out);
        assertTrue(type("screen").contains("StampDesignerScreen \"Конструктор печати\""));
        assertTrue(type("console /seal stamp designer").contains("[console] ERROR: Команда доступна только игроку."));
    }

    @Test
    void designerCleansADroppedPictureIntoOneInkAndSubmits() throws Exception {  // job 20
        type("/seal stamp designer");
        game.click("Например, Мэрия Новограда");
        type("type Мэрия Города");
        BufferedImage plain = shot("a.png");
        // Files.write returns the path it wrote, so the drop names the forged file, and the
        // designer's private status field is read to see the refusal.
        type("drop " + Files.write(dir.resolve("huge.png"), hugeHeaderPng()));   // refused from its header
        assertEquals("Ошибка: Слишком большое разрешение", GameConsole.screenField(StampDesignerScreen.class, "status"));
        type("drop " + logo());
        assertTrue(type("screen").contains("UiButton \"Изображение ✔\""));
        // The screenshot taken before the drop is compared with one taken after it, over the
        // preview area.
        assertTrue(DocumentJobsTest.changed(plain, shot("b.png"), 290, 50, 590, 300) > 20000, "the preview shows the picture");
        game.click("В один цвет (оттиск)");
        game.click("Оформление");
        game.click("Круг");
        String out = game.click("Отправить на утверждение");
        assertTrue(out.contains("[chat Dev] [Документы] Печать S0001 «Мэрия Города» создана и утверждена."), out);
        StampModel m = DocStore.get(game.host.server()).stamps.get("S0001");
        assertEquals(StampModel.SHAPE_CIRCLE, m.shape);
        assertTrue(m.hasImage && m.approved);
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(DocStore.loadStampImage(game.host.server(), "S0001")));
        // The disc is 120 pixels across, so a bound of 122 shows that the white surroundings were
        // trimmed away.
        assertTrue(img.getWidth() <= 122 && img.getHeight() <= 122, "cropped to the disc: " + img.getWidth());
        // Alpha is the top byte: the corner lies outside the disc, so it must be fully
        // transparent.
        assertEquals(0, img.getRGB(0, 0) >>> 24, "the background is gone");
        // The centre falls in the white bar, which must also have become transparent.
        assertEquals(0, img.getRGB(img.getWidth() / 2, img.getHeight() / 2) >>> 24, "light parts are gone");
        // A sixth of the way down the crop (about 20 pixels) is dark disc above the bar, so it
        // must carry the single ink colour, fully opaque.
        assertEquals(0xFF1F3A93, img.getRGB(img.getWidth() / 2, img.getHeight() / 6), "dark parts take the ink");
    }

    @Test
    void stampCommandsListApproveGiveRevokeAndDelete() {  // job 12
        type("login Bob");
        assertTrue(type("as Bob /seal stamp list").contains("[chat Bob] Недостаточно прав."));
        design("Мэрия");
        assertTrue(type("/seal stamp list").contains("[chat Dev] S0001 «Мэрия» — Dev, "));
        assertTrue(type("/seal stamp list pending").contains("Нет макетов, ожидающих утверждения."));
        // The id is typed in lower case and still accepted, and the reply names it as S0001.
        assertTrue(type("/seal stamp give s0001 Bob").contains("[chat Dev] Печать S0001 выдана: Bob."));
        // After a revoke the stamp stays in the registry unapproved, so give is refused until
        // approve restores it, and only delete removes it.
        assertTrue(type("/seal stamp revoke S0001").contains("[chat Dev] Печать S0001 отозвана"));
        assertTrue(type("/seal stamp give S0001 Bob").contains("[chat Dev] Печать S0001 не утверждена."));
        assertTrue(type("/seal stamp approve S0001").contains("[chat Dev] Печать S0001 «Мэрия» восстановлена."));
        assertTrue(type("/seal stamp delete S0001").contains("[chat Dev] Печать S0001 удалён из реестра."));
        assertTrue(type("/seal stamp list").contains("Печатей пока нет."));
    }

    @Test
    void aPlayersDesignWaitsForApprovalAndComesAsAnItem() {  // jobs 21 and 2 (stamp names)
        // Bob becomes the local player, so his design is a player submission awaiting approval,
        // whereas Dev's is created already approved.
        type("login Bob", "switch Bob");
        String out = design("Мэрия");
        assertTrue(out.contains("[chat Bob] [Документы] Макет S0001 «Мэрия» отправлен на утверждение администрации."), out);
        assertTrue(out.contains("[chat Dev] [Документы] Bob отправил макет печати S0001 «Мэрия». Утвердить: /seal stamp approve S0001"), out);
        assertTrue(type("as Dev /seal stamp list pending").contains("[chat Dev] S0001 «Мэрия» — Bob, "));
        assertTrue(type("as Dev /seal stamp approve S0001").contains("[chat Bob] [Документы] Ваш макет печати S0001 «Мэрия» утверждён."));
        type("as Dev /seal stamp give S0001 Bob");
        assertTrue(type("inv").contains("slot 0 [main]: 1 x Печать: Мэрия\n[inv]   | Номер: S0001"));
        design("Школа");
        // Revoking a still-pending design rejects it: Bob is told, and S0002 is dropped from the
        // store rather than kept unapproved.
        assertTrue(type("as Dev /seal stamp revoke S0002").contains("[chat Bob] [Документы] Ваш макет печати «Школа» отклонён."));
        assertFalse(DocStore.get(game.host.server()).stamps.containsKey("S0002"));
    }

    /** An issued document in slot 0 and the approved stamp S0001 «Мэрия» in slot 1. */
    private void documentAndStamp() {
        DocumentJobsTest.issue(game);
        design("Мэрия");
        type("/seal stamp give S0001 Dev");
    }

    @Test
    void stampsArePlacedFromTheTrayAndByRightClick() {  // job 18
        documentAndStamp();
        type("use");
        game.click("Взять печать");
        type("click 260 77");  // the tray's first row, left of the panel
        // The stamp placed by this click is the first in the document's list, and the check below
        // finds its x above 700 even though the screen click was at 300. Its position is therefore
        // held in the document's own coordinates, not the screen's.
        assertTrue(type("click 300 200").contains("[chat Dev] [Документы] Печать «Мэрия» поставлена."));
        type("key escape", "key escape", "hold 1", "hold 1 off");
        assertTrue(type("use").contains("[chat Dev] [Документы] Печать «Мэрия» поставлена."));
        DocModel d = NbtCodec.readDoc(game.host.player("Dev").m_21120_(InteractionHand.OFF_HAND));
        assertEquals(2, d.stamps.size());
        // The stamp applied by use without the screen must equal the default placement built from
        // S0001 and 1.
        assertEquals(DocModel.defaultPlacement("S0001", 1).canonical(), d.stamps.get(1).canonical());
        assertTrue(d.stamps.get(0).x > 700 && d.stamps.get(0).y > 200, d.stamps.get(0).canonical());
        // With both stamps on it, the document must still verify as genuine.
        assertTrue(type("hold 40", "/seal verify").contains("ПОДЛИННЫЙ ДОКУМЕНТ"));
    }

    @Test
    void stampDataIsRequestedOnceAndForgottenOnLogout() {  // job 28, stamps
        documentAndStamp();
        type("hold 1", "hold 1 off", "use", "tick 15", "hold 40");
        String first = type("use");
        assertTrue(first.contains("[net] C->S StampRequest from Dev\n[net] S->C StampData to Dev"), first);
        // Opening again in the same session sends no new request, so the client keeps the stamp
        // data it received.
        assertFalse(type("key escape", "use").contains("StampRequest"));
        // Switching players ends Dev's client session, so the next use must ask for the data
        // again, which shows the client cleared what it held.
        type("key escape", "login Bob", "switch Bob", "switch Dev");
        assertTrue(type("use").contains("C->S StampRequest from Dev"));
    }
}
