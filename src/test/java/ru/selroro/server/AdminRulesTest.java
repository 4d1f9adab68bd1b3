/*
 * Checks the admin panel's permission rules by calling AdminService directly for players who each
 * hold one right, then reading the reply the panel would show. The setup logs in four players and
 * grants St the issue right, Pa the passport-issue right and Ad the admin right. It also submits
 * Bob's pending stamp S0001 and puts document d1, numbered 7/A by Ann, straight into the store.
 * The tests then drive action codes, snapshots and the give helpers, checking both replies and
 * store state. Dev's snapshot shows flags 7, the sum of the single-right values 1, 2 and 4.
 */
package ru.selroro.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.permission.PermissionAPI;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.selroro.GameConsole;
import ru.selroro.L;
import ru.selroro.Perms;
import ru.selroro.client.screen.AdminScreen;
import ru.selroro.client.ui.UiScreen;
import ru.selroro.data.DocStore;
import ru.selroro.model.PassportTemplate;
import ru.selroro.model.StampModel;
import ru.selroro.net.Packets;

/** The rights behind the admin panel: which action code each right allows, what each snapshot lists, the give rules. */
class AdminRulesTest {
    @TempDir
    Path dir;

    private GameConsole game;
    private DocStore store;

    /** St may manage stamps, Pa passports, Ad is an administrator, Bob has none of the three. */
    @BeforeEach
    void start() {
        game = new GameConsole(dir);
        game.type("login St", "login Pa", "login Ad", "login Bob");
        PermissionAPI.standinSet(p("St").m_20148_(), Perms.ISSUE, true);
        PermissionAPI.standinSet(p("Pa").m_20148_(), Perms.PASSPORT_ISSUE, true);
        PermissionAPI.standinSet(p("Ad").m_20148_(), Perms.ADMIN, true);
        store = DocStore.get(game.host.server());
        StampModel m = new StampModel();
        m.org = "Мэрия";
        // Submitted for Bob, who has none of the rights, so the stamp waits for approval.
        DocService.submitStamp(p("Bob"), m, null);  // pending S0001
        DocStore.Rec doc = new DocStore.Rec();
        doc.number = "7/A";
        doc.author = "Ann";
        store.docs.put("d1", doc);
    }

    @AfterEach
    void stop() {
        game.close();
    }

    private ServerPlayer p(String name) {
        return game.host.player(name);
    }

    /** Runs a panel action as that player at their client; returns the panel's message, or the printed lines. */
    private String act(String who, int code, String id, int count, String... targets) throws ReflectiveOperationException {
        game.type("switch " + who, "key k");  // the panel is open, as when its buttons are used
        AdminService.handle(p(who), code, id, List.of(targets), count, "");
        // A tick delivers the server's reply to the client before it is read.
        String out = game.type("tick");
        // If the panel is no longer the open screen, as when Bob is refused, the printed lines are
        // returned instead of the panel's toast.
        if (!(Minecraft.m_91087_().f_91080_ instanceof AdminScreen s)) return out;
        return (String) GameConsole.screenField(UiScreen.class, "toast");
    }

    @Test
    void eachActionCodeNeedsItsRight() throws Exception {
        assertEquals("Нет права управлять печатями.", act("Pa", 0, "S0001", 0));
        // Ad is an administrator, yet stamp codes need the stamp right, so even the give code 3 is
        // refused.
        assertEquals("Нет права управлять печатями.", act("Ad", 3, "S0001", 0, "Ad"));
        assertTrue(act("Bob", 0, "S0001", 0).contains("[chat Bob] [Документы] Панель администрации доступна только администрации."));
        // The refused calls left the stamp untouched and still pending.
        assertTrue(store.stamps.get("S0001").pending());
        assertEquals("Печать S0001 «Мэрия» утверждена.", act("St", 0, "S0001", 0));
        // Pa is named twice and Nobody matches no online player, yet the reply names Pa once and
        // only one stamp item reaches Pa.
        assertEquals("Печать S0001 выдана: Pa.", act("St", 3, "S0001", 0, "Pa", "Pa", "Nobody"));
        assertEquals("S0001", p("Pa").m_150109_().m_8020_(0).m_41783_().m_128461_("StampId"));
        assertTrue(p("Pa").m_150109_().m_8020_(1).m_41619_());  // named twice, given once

        assertEquals("Нет права управлять паспортами.", act("St", 14, "de", 0));
        // Passport codes likewise need the passport right, and the admin right does not stand in
        // for it.
        assertEquals("Нет права управлять паспортами.", act("Ad", 14, "de", 0));
        assertTrue(store.templates.isEmpty());
        // Code 14 installs a preset by key, and since Pa holds the passport right it is installed
        // as T0001 and approved at once.
        assertEquals("Шаблон T0001 «Паспорт Германии» установлен и утверждён.", act("Pa", 14, "de", 0));
        assertEquals("Нет права управлять паспортами.", act("St", 12, "T0001", 0));
        assertEquals("Шаблон T0001 отозван: новые бланки по нему не оформляются.", act("Pa", 11, "T0001", 0));

        // 20/21: count 1 is a passport record (admin or passport issuer), else a document (admin only)
        store.templates.get("T0001").approved = true;
        // The template revoked above has been approved again in the store, so the console can give
        // Bob a blank, creating one passport record.
        game.type("console /seal passport give T0001 Bob");
        // The only key in passes is the record just created.
        String pass = store.passes.keySet().iterator().next();
        assertEquals("Нет права аннулировать.", act("Pa", 20, "d1", 0));
        assertEquals("Нет права аннулировать.", act("St", 20, pass, 1));
        // With count 0 the id is looked up among documents, where the passport key is absent.
        assertEquals("Записи " + pass + " нет в реестре.", act("Ad", 20, pass, 0));
        assertFalse(store.docs.get("d1").revoked || store.passes.get(pass).revoked);
        assertEquals("Документ 7/A аннулирован.", act("Ad", 20, "d1", 0));
        // With count 1 Pa may annul the passport record, and Ad then restores it with code 21.
        assertTrue(act("Pa", 20, pass, 1).endsWith(" аннулирован."));
        assertTrue(act("Ad", 21, pass, 1).endsWith(" снова действителен."));
        assertTrue(store.docs.get("d1").revoked && !store.passes.get(pass).revoked);
        // Dev's flags are 7, so this refusal comes from the unknown code itself, not from missing
        // rights.
        assertEquals("Неизвестное действие.", act("Dev", 4, "S0001", 0));
    }

    @Test
    void snapshotListsWhatTheRightsShow() {
        game.type("console /seal template preset de", "console /seal passport give T0001 Bob");
        // The second argument is the registry search text; left empty, it lists no registry
        // entries for these players.
        Packets.AdminData st = AdminService.snapshot(p("St"), "", "", true);
        assertEquals(1, st.flags);
        assertEquals(1, st.stamps.size());
        assertTrue(st.templates.isEmpty() && st.presets.isEmpty() && st.registry.isEmpty());
        // St sees only stamps, with flags 1, while the player list holds all five online names,
        // Dev included.
        assertEquals(Set.of("St", "Pa", "Ad", "Bob", "Dev"), Set.copyOf(st.players));

        Packets.AdminData pa = AdminService.snapshot(p("Pa"), "", "", true);
        assertEquals(2, pa.flags);
        assertTrue(pa.stamps.isEmpty() && pa.templates.size() == 1 && pa.presets.size() == PassportTemplate.PRESET_KEYS.length);
        assertTrue(pa.registry.isEmpty());  // blanks only when searching, documents only for admins
        // Surrounding spaces are ignored, and the word finds the blank given to Bob, marked as a
        // passport with an empty number.
        Packets.AdminData.Reg blank = AdminService.snapshot(p("Pa"), " БЛАНК ", "", true).registry.get(0);
        assertTrue(blank.passport() && blank.number().isEmpty());

        // Searching 7/a finds the document numbered 7/A, and ann finds its author Ann, so the
        // match ignores letter case, and a term with no match gives an empty list.
        Packets.AdminData ad = AdminService.snapshot(p("Ad"), "7/a", "", true);
        assertEquals(4, ad.flags);
        assertEquals(List.of("d1"), ad.registry.stream().map(Packets.AdminData.Reg::id).toList());
        assertEquals("Ann", AdminService.snapshot(p("Ad"), "ann", "", true).registry.get(0).author());
        assertTrue(AdminService.snapshot(p("Ad"), "zzz", "", true).registry.isEmpty());
        assertEquals(7, AdminService.snapshot(p("Dev"), "", "", true).flags);
    }

    private static String msg(AdminService.Result r) {
        return L.plain(r.msg());
    }

    @Test
    void giveAndDecisionRules() {
        var server = game.host.server();
        List<ServerPlayer> bob = List.of(p("Bob"));
        assertEquals("Печать S0001 не утверждена.", msg(AdminService.giveStamp(server, "S0001", bob)));
        assertEquals("Печать S9 не найдена.", msg(AdminService.giveStamp(server, "S9", bob)));
        // Clears pending output so the next read sees only the rejection message.
        game.type();
        assertEquals("Макет S0001 удалён из реестра.", msg(AdminService.revokeStamp(server, "S0001")));  // pending: rejected
        assertNull(store.stamps.get("S0001"));
        assertTrue(game.type().contains("[chat Bob] [Документы] Ваш макет печати «Мэрия» отклонён."));

        game.type("console /seal template preset de");
        // Installing a preset again reports the existing id instead of adding a second copy.
        assertEquals("Шаблон «Паспорт Германии» уже установлен: T0001", msg(AdminService.installPreset(server, "de", "", "Dev")));
        assertEquals("Такого готового шаблона нет.", msg(AdminService.installPreset(server, "xx", "", "Dev")));
        // An empty recipient list is refused before the count is looked at.
        assertEquals("Выберите, кому выдать.", msg(AdminService.giveBlanks(server, "T0001", "Dev", List.of(), 3)));
        // Count 0 is raised to 1 and 40 is capped at 16, so Bob gets 17 blanks in all, matching
        // the 17 passport records.
        assertTrue(msg(AdminService.giveBlanks(server, "T0001", "Dev", bob, 0)).contains("(1 шт.)"));
        assertTrue(msg(AdminService.giveBlanks(server, "T0001", "Dev", bob, 40)).contains("(16 шт.)"));
        assertEquals(17, store.passes.size());
        // After revokeTpl the template is unapproved, so giving blanks from it is refused.
        AdminService.revokeTpl(server, "T0001");
        assertEquals("Шаблон T0001 ещё не утверждён.", msg(AdminService.giveBlanks(server, "T0001", "Dev", bob, 1)));
    }
}
