/*
 * Drives the mod end to end through a GameConsole rooted in a fresh temporary folder for each
 * test. Each test starts the console, types console lines and commands, and checks the printed
 * output, while some checks read the player's items directly. The game field is shared between
 * start and the after-each hook, so a test that never starts leaves it null and closing is
 * skipped. Restarting inside a test closes one console and opens another on the same folder, which
 * shows that the saved registry is read back from disk.
 */
package ru.selroro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 1, 9, 10, 13 and 27 through the mod as the host main loads it, typed at its console. */
class ServerJobsTest {
    @TempDir
    Path dir;

    private GameConsole game;

    private GameConsole start() {
        // The field is assigned as well as returned, so stop closes whichever console was opened
        // last.
        return game = new GameConsole(dir);
    }

    private String type(String... lines) {
        return game.type(lines);
    }

    @AfterEach
    void stop() {
        if (game != null) game.close();
    }

    @Test
    void modLoadsItemsTabNodesCommandsAndPackets() {
        start();
        // Typing nothing returns the boot output the console printed on start.
        String boot = type();
        for (String s : new String[]{"item signedsealed:document", "item signedsealed:passport",
                "item signedsealed:stamp", "tab signedsealed:main", "1. signedsealed:document",
                "permission nodes (10)", "signedsealed.passport.issue", "commands: seal, signedsealed",
                "signedsealed:main: 20 packets"}) {
            assertTrue(boot.contains(s), s);
        }
        // Commands typed without a player prefix run as Dev, so the empty stamp list is reported
        // in Dev's chat.
        assertTrue(type("/signedsealed stamp list").contains("[chat Dev] Печатей пока нет."));
    }

    @Test
    void passportGiveHandsBlanksOnlyWithIssueRights() {
        start();
        // The preset creates template T0001 from the console, and Bob joins without any issue
        // right, so his own give must be refused while Dev's succeeds.
        type("console /seal template preset de", "login Bob");
        assertTrue(type("as Bob /seal passport give T0001 Bob").contains("[chat Bob] Недостаточно прав."));
        assertTrue(type("/seal passport give T0001 Bob").contains("выданы: Bob"));
        ItemStack blank = game.host.player("Bob").m_150109_().m_8020_(0);
        assertEquals("Бланк паспорта", blank.m_41786_().getString());
        assertEquals("T0001", blank.m_41737_("RealPass").m_128461_("Template"));
    }

    @Test
    void templateListApproveRevokeAndDelete() {
        start();
        type("console /seal template preset de");
        assertTrue(type("/seal template list").contains("T0001 «Паспорт Германии»"));
        type("/seal template revoke T0001");
        assertTrue(type("/seal template list pending").contains("T0001"));
        type("/seal template approve T0001");
        assertFalse(type("/seal template list pending").contains("T0001"));
        type("/seal template delete T0001");
        assertFalse(type("/seal template list").contains("T0001"));
    }

    @Test
    void tabCompletionOffersIdsAndPresets() {
        start();
        type("console /seal template preset de");
        assertTrue(type("suggest /seal passport give ").contains("[suggest] T0001"));
        assertTrue(type("suggest /seal template preset f").contains("[suggest] fi fr"));
        assertTrue(type("suggest /seal stamp approve ").contains("[suggest] (none)"));
    }

    @Test
    void registrySurvivesRestartAndIdsAreNotReused() {
        start();
        // Ids come from a counter, not from the live set. Deleting T0001 before adding fr still
        // gives fr the id T0002, and after the restart the next preset gets T0003.
        type("console /seal template preset de", "console /seal template delete T0001",
                "console /seal template preset fr");
        // Closing and starting again on the same temporary folder reloads the world from what was
        // saved.
        game.close();
        start();
        String list = type("/seal template list");
        assertTrue(list.contains("T0002 «Паспорт Франции»"), list);
        assertTrue(type("console /seal template preset de").contains("T0003"));
    }
}
