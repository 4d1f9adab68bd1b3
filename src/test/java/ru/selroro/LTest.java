/*
 * Before each test, installs a language map of four Russian phrases with English values, and
 * restores the previous language afterwards. The tests then assert how marked and unmarked strings
 * come out: translated, left as written, cut short, or built into components. Every test checks
 * outputs against fixed expected strings, so the map is the only translation source in play.
 */
package ru.selroro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Rules of L: marking on the server, translating on the client. */
class LTest {

    /**
     * Keeps the language that was active before the test, so restore can put it back.
     */
    private Language before;

    @BeforeEach
    void english() {
        before = Language.m_128107_();
        // These four keys are the only ones known; any other text has no entry in this map.
        Language.m_128114_(new Language(Map.of(
                "Печать ", "Stamp ",
                " не найдена.", " not found.",
                "Конструктор печати", "Stamp designer",
                "Паспорт", "Passport")));
    }

    @AfterEach
    void restore() {
        Language.m_128114_(before);
    }

    private static boolean hasMarker(String s) {
        // True when the string still holds the opening or the closing marker anywhere.
        return s.indexOf(L.OPEN) >= 0 || s.indexOf(L.CLOSE) >= 0;
    }

    @Test
    void markedPiecesAreTranslatedAroundData() {
        // The data between the marked pieces, here S0001, must pass through untranslated.
        assertEquals("Stamp S0001 not found.", L.t(L.k("Печать ") + "S0001" + L.k(" не найдена.")));
        assertEquals("Stamp designer", L.t("Конструктор печати"));
    }

    @Test
    void unknownTextStaysAsWritten() {
        assertEquals("Игрок Steve", L.t("Игрок Steve"));
        // A marked phrase missing from the map is expected back as written, only without its
        // markers.
        assertEquals("Печать отозвана AB", L.t(L.k("Печать отозвана") + " AB"));
        assertEquals("", L.t(null));
    }

    @Test
    void translatingTwiceChangesNothing() {
        String once = L.t(L.k("Печать ") + "S1" + L.k(" не найдена."));
        assertEquals(once, L.t(once));
        assertEquals(L.t("Паспорт"), L.t(L.t("Паспорт")));
    }

    @Test
    void markerCutByALengthLimitDoesNotLeak() {
        String full = "S1 " + L.k(" не найдена.");
        // Each prefix, from empty to the whole string, stands for a length limit cutting somewhere
        // through the marked phrase; none of them may leave a marker behind.
        for (int cut = 0; cut <= full.length(); cut++) {
            String part = full.substring(0, cut);
            assertFalse(hasMarker(L.t(part)), "cut at " + cut);
            assertFalse(hasMarker(L.c(part).getString()), "cut at " + cut);
        }
        // The first ten chars are 'S1 ', one marker char and ' не на'; the expected output keeps
        // the nine visible chars and drops the marker.
        assertEquals("S1  не на", L.t(full.substring(0, 10)));
    }

    @Test
    void componentHasTranslatablePhrasesAndLiteralData() {
        MutableComponent c = L.c(L.k("Печать ") + "S7" + L.k(" не найдена."));
        // The component is expected to take the first phrase as its own key, with the data and the
        // second phrase as two children; the first child is literal data.
        assertTrue(c.isTranslatable());
        assertEquals("Печать ", c.raw());
        assertEquals(2, c.m_7360_().size());
        assertFalse(((MutableComponent) c.m_7360_().get(0)).isTranslatable());
        assertEquals("Stamp S7 not found.", c.getString());
        for (Component s : c.m_7360_()) assertFalse(hasMarker(((MutableComponent) s).raw()));
        // Player text without markers is never used as a key.
        assertFalse(L.c("Паспорт").isTranslatable());
    }

    @Test
    void plainDropsMarkersWithoutTranslating() {
        // The expected result keeps the Russian text, so the markers are removed while the
        // installed English map goes unused.
        assertEquals("Печать S1 не найдена.", L.plain(L.k("Печать ") + "S1" + L.k(" не найдена.")));
        assertEquals("", L.plain(null));
    }
}
