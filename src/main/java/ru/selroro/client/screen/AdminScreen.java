/*
 * An admin panel screen with three tabs over a server-sent Packets.AdminData snapshot: stamps,
 * passport templates and a document registry. m_7856_ lays out the tab buttons, the list filters
 * and the action buttons from the screen's state (tab, selected, pendingOnly, chosenPlayers,
 * blanks), and m_88315_ draws the rows built by rows() and a details card with a cached preview.
 * Clicks change that state and call m_232761_. Actions go to the server as AdminAction packets
 * carrying the chosen players and the search query. A new snapshot passed to update() replaces d,
 * and the selection and chosen players are trimmed to match it.
 */
package ru.selroro.client.screen;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import ru.selroro.L;
import ru.selroro.client.PageTexture;
import ru.selroro.client.PassportCache;
import ru.selroro.client.StampCache;
import ru.selroro.client.render.PassportRenderer;
import ru.selroro.client.render.StampRenderer;
import ru.selroro.client.ui.Ui;
import ru.selroro.client.ui.UiButton;
import ru.selroro.client.ui.UiField;
import ru.selroro.client.ui.UiScreen;
import ru.selroro.model.PassportTemplate;
import ru.selroro.model.StampModel;
import ru.selroro.net.Net;
import ru.selroro.net.Packets;
import ru.selroro.server.AdminService;

/** Admin panel: review stamps and passport templates, hand them out, and manage the document registry. */
public final class AdminScreen extends UiScreen {
    /**
     * Tab indices. The switches in rows() and tabAllowed() treat any value other than 0 or 1 as
     * the registry tab.
     */
    private static final int TAB_STAMPS = 0, TAB_PASSPORTS = 1, TAB_REGISTRY = 2;
    /**
     * Row height in pixels. Drawing and the click-to-row mapping in m_6375_ both divide by it, so
     * the two stay aligned.
     */
    private static final int ROW_H = 24;

    /**
     * Current snapshot. It is replaced whole by update(), and every list, lookup and count reads
     * from it.
     */
    private Packets.AdminData d;
    /**
     * -1 means no tab has been picked yet; m_7856_ then chooses the first tab the flags allow.
     */
    private int tab = -1;
    /**
     * Filter for the stamp and passport tabs. rows() ignores it on the registry tab.
     */
    private boolean pendingOnly;
    /**
     * Id of the selected row, or empty for none. It is matched against Row.id in the current tab's
     * rows.
     */
    private String selected = "";
    /**
     * Insertion-ordered set of player names. act() sends it in this order, and update() drops
     * names no longer in d.players.
     */
    private final Set<String> chosenPlayers = new LinkedHashSet<>();
    /**
     * Blank count for giving templates. The − and + buttons keep it between 1 and
     * AdminService.MAX_BLANKS.
     */
    private int blanks = 1;
    private boolean presetEditor;
    /**
     * Last submitted search text. It changes only on submit and is sent with both refresh() and
     * every act().
     */
    private String query = "";
    /**
     * Index of the first visible row. The wheel handler only clamps it at 0; the upper bound is
     * applied in m_88315_.
     */
    private int scroll;
    /**
     * Null outside the registry tab, which m_7933_ checks before reading it.
     */
    private UiField search;

    private final PageTexture preview = new PageTexture();
    /**
     * Key of the image now held in preview. Integer.MIN_VALUE forces a fresh render on the next
     * draw.
     */
    private int previewKey = Integer.MIN_VALUE;

    /**
     * Layout computed in m_7856_ and read by the drawing and mouse handlers.
     */
    private int listX, listY, listW, listH, rowsY;
    /**
     * actionsTop is written by buildDetails and metaBottom by drawDetails; drawDetails uses both
     * to fit the preview between them.
     */
    private int detX, detY, detW, detH, actionsTop, metaBottom;

    public AdminScreen(Packets.AdminData d) {
        super(Component.m_237113_(L.t("Администрация")));
        this.d = d;
    }

    /** A fresh snapshot arrived; keep the current selection if it still exists. */
    public void update(Packets.AdminData d) {
        this.d = d;
        if (!d.message.isEmpty()) toast(d.message, d.ok ? Ui.OK : Ui.ERR);
        // exists() checks the rows of the current tab and filter, so a selection hidden by the
        // pending filter is also cleared.
        if (!selected.isEmpty() && !exists(selected)) selected = "";
        // Chosen players who are absent from the new player list are dropped, so a give action
        // never names them.
        chosenPlayers.retainAll(d.players);
        m_232761_();
    }

    /**
     * Permission bitmask from the snapshot. Bit 1 gates stamps, bit 2 gates passports, and bit 4
     * or bit 2 gates the registry.
     */
    private boolean can(int flag) { return (d.flags & flag) != 0; }

    @Override
    protected void m_7856_() {
        if (tab < 0 || !tabAllowed(tab)) {
            // Falls through stamps, then passports. With neither bit 1 nor bit 2 set, the registry
            // is chosen.
            tab = can(1) ? TAB_STAMPS : can(2) ? TAB_PASSPORTS : TAB_REGISTRY;
        }
        int pad = 12;
        listX = pad; listY = 40;
        // The list takes 38% of f_96543_, clamped to 200..320. For example, 640 gives 243 and 1000
        // gives 380, which becomes 320.
        listW = Math.max(200, Math.min(320, (int) (this.f_96543_ * 0.38)));
        listH = this.f_96544_ - listY - pad;
        detX = listX + listW + 10; detY = listY;
        detW = this.f_96543_ - detX - pad; detH = listH;

        // Tab buttons start after the measured header title plus padding.
        int tx = pad + 8 + this.f_96547_.m_92895_(L.t("Администрация")) + 16;
        tx = tabButton(tx, TAB_STAMPS, L.t("Печати"), pendingStamps(), can(1));
        tx = tabButton(tx, TAB_PASSPORTS, L.t("Паспорта"), pendingTemplates(), can(2));
        tabButton(tx, TAB_REGISTRY, L.t("Реестр"), 0, can(4) || can(2));

        button(L.t("Обновить"), this.f_96543_ - pad - 74, 10, 74, 20, this::refresh).ghost();

        int lx = listX + 8, lw = listW - 16;
        if (tab == TAB_REGISTRY) {
            search = field(lx, listY + 26, lw - 60, L.t("Номер, автор или id"), query, 64, null);
            button(L.t("Найти"), lx + lw - 56, listY + 26, 56, 18, () -> {
                // Only a submitted search updates query, so typing alone does not change what
                // refresh() or act() send.
                query = search.m_94155_().trim();
                scroll = 0;
                refresh();
            }).primary();
        } else {
            search = null;
            int half = (lw - 4) / 2;
            button(L.t("Все"), lx, listY + 26, half, 18, () -> {
                pendingOnly = false;
                scroll = 0;
                m_232761_();
            }).selected(!pendingOnly);
            button(L.t("Ожидают решения"), lx + half + 4, listY + 26, lw - half - 4, 18, () -> {
                pendingOnly = true;
                scroll = 0;
                m_232761_();
            }).selected(pendingOnly);
        }
        // List rows start 50 pixels below the list top, under the filter or search controls.
        rowsY = listY + 50;
        buildDetails();
    }

    private boolean tabAllowed(int t) {
        return switch (t) {
            case TAB_STAMPS -> can(1);
            case TAB_PASSPORTS -> can(2);
            default -> can(4) || can(2);
        };
    }

    private int tabButton(int x, int t, String label, int badge, boolean enabled) {
        // A positive badge is appended after two spaces, for example "Печати  3". The button width
        // follows the full text.
        String l = label + (badge > 0 ? "  " + badge : "");
        int w = this.f_96547_.m_92895_(l) + 22;
        UiButton b = button(l, x, 10, w, 20, () -> {
            // Switching tabs clears the selection and the scroll, because ids and row indices
            // differ per tab.
            tab = t; selected = ""; scroll = 0; m_232761_();
        }).selected(tab == t);
        b.f_93623_ = enabled;
        // Returns the x for the next tab button, leaving a 4-pixel gap.
        return x + w + 4;
    }

    private int pendingStamps() {
        int n = 0;
        for (StampModel m : d.stamps) if (m.pending()) n++;
        return n;
    }

    private int pendingTemplates() {
        int n = 0;
        // Any template that is not approved counts as pending.
        for (Packets.AdminData.Tpl t : d.templates) if (!t.approved()) n++;
        return n;
    }

    // ---- list rows ----
    private record Row(String id, String title, String sub, String state, int color, boolean passport) {}

    /**
     * Rows are rebuilt from d on every call. Clicks in m_6375_ index the same list that the frame
     * drew, provided d, tab and pendingOnly are unchanged in between.
     */
    private List<Row> rows() {
        List<Row> out = new ArrayList<>();
        switch (tab) {
            case TAB_STAMPS -> {
                for (StampModel m : d.stamps) {
                    if (pendingOnly && !m.pending()) continue;
                    // Pending is checked first, so a pending stamp shows as waiting whatever
                    // approved holds. Otherwise approved means active and anything else means
                    // revoked.
                    String st = m.pending() ? L.t("ожидает") : m.approved ? L.t("действует") : L.t("отозвана");
                    int col = m.pending() ? Ui.WARN : m.approved ? Ui.OK : Ui.ERR;
                    // kind is clamped into 0..2 before indexing KIND_NAMES. For example, 5 uses
                    // index 2 and -1 uses index 0.
                    String kind = L.t(StampModel.KIND_NAMES[Math.max(0, Math.min(2, m.kind))]);
                    out.add(new Row(m.id, m.org, kind + " · " + m.id + " · " + m.ownerName, st, col, false));
                }
            }
            case TAB_PASSPORTS -> {
                for (Packets.AdminData.Tpl t : d.templates) {
                    if (pendingOnly && t.approved()) continue;
                    out.add(new Row(t.id(), t.name(),
                            t.id() + " · " + t.owner() + L.t(" · полей: ") + t.fields(),
                            t.approved() ? L.t("утверждён") : L.t("ожидает"),
                            t.approved() ? Ui.OK : Ui.WARN, false));
                }
            }
            default -> {
                for (Packets.AdminData.Reg r : d.registry) {
                    // The number suffix is added only when the number is non-empty.
                    String title = r.kind() + (r.number().isEmpty() ? "" : " № " + r.number());
                    out.add(new Row(r.id(), title, r.author() + " · " + r.date(),
                            r.revoked() ? L.t("аннулирован") : L.t("действует"),
                            r.revoked() ? Ui.ERR : Ui.OK, r.passport()));
                }
            }
        }
        return out;
    }

    private boolean exists(String id) {
        for (Row r : rows()) if (r.id().equals(id)) return true;
        return false;
    }

    /**
     * Action buttons are stacked upward from 20 pixels above the card bottom, 30 pixels per extra
     * row. actionsTop ends 8 pixels above the topmost widget so the preview can sit above the
     * buttons.
     */
    private void buildDetails() {
        int x = detX + 10, w = detW - 20;
        int bottom = detY + detH - 10;
        actionsTop = bottom;
        // On the passport tab with nothing selected, a grid of preset buttons replaces the
        // actions.
        if (tab == TAB_PASSPORTS && selected.isEmpty()) {
            int half = (w - 4) / 2;
            button(L.t("Установить сразу"), x, detY + 28, half, 18, () -> {
                presetEditor = false;
                m_232761_();
            }).selected(!presetEditor);
            button(L.t("Открыть в редакторе"), x + half + 4, detY + 28, w - half - 4, 18, () -> {
                presetEditor = true;
                m_232761_();
            }).selected(presetEditor);
            int y = detY + 28 + 38;
            int cw = (w - 4) / 2;
            // Presets sit in two columns with 21-pixel rows: preset i goes to column i%2 and row
            // i/2, so i=3 lands at column 1, row 1. p[0] is the id that gets sent and p[1] is the
            // label.
            for (int i = 0; i < d.presets.size(); i++) {
                String[] p = d.presets.get(i);
                button(p[1], x + (i % 2) * (cw + 4), y + (i / 2) * 21, cw, 18, () -> {
                    if (presetEditor) this.f_96541_.m_91152_(new PassportTemplateScreen(p[0]).startTab(1));
                    else act(AdminService.TPL_PRESET, p[0], 0);
                });
            }
            // Returns early, leaving actionsTop at the card bottom.
            return;
        }
        // Other tabs with no selection get no action buttons.
        if (selected.isEmpty()) return;

        int y = bottom - 20;
        int half = (w - 6) / 2;
        if (tab == TAB_STAMPS) {
            // A stale selection with no matching stamp gets no buttons.
            StampModel m = stamp(selected);
            if (m == null) return;
            if (m.approved) {
                // Approved stamp: revoke and delete on the bottom row, a give button above them,
                // then the player chips above that.
                button(L.t("Отозвать"), x, y, half, () -> act(AdminService.STAMP_REVOKE, selected, 0)).danger();
                button(L.t("Удалить"), x + half + 6, y, w - half - 6, () -> act(AdminService.STAMP_DELETE, selected, 0)).danger();
                y -= 30;
                button(L.t("Выдать печать") + (chosenPlayers.isEmpty() ? "" : " (" + chosenPlayers.size() + ")"),
                        x, y, w, () -> act(AdminService.STAMP_GIVE, selected, 0))
                        .primary().enabled(!chosenPlayers.isEmpty());
                // y becomes the top of the chip block, which feeds actionsTop below.
                y = playersBlock(x, w, y - 6);
            } else if (m.pending()) {
                button(L.t("Утвердить"), x, y, half, () -> act(AdminService.STAMP_APPROVE, selected, 0)).primary();
                button(L.t("Отклонить"), x + half + 6, y, w - half - 6, () -> act(AdminService.STAMP_DELETE, selected, 0)).danger();
            } else {
                button(L.t("Восстановить"), x, y, half, () -> act(AdminService.STAMP_APPROVE, selected, 0)).primary();
                button(L.t("Удалить"), x + half + 6, y, w - half - 6, () -> act(AdminService.STAMP_DELETE, selected, 0)).danger();
            }
        } else if (tab == TAB_PASSPORTS) {
            Packets.AdminData.Tpl t = tpl(selected);
            if (t == null) return;
            if (t.approved()) {
                button(L.t("Отозвать шаблон"), x, y, half, () -> act(AdminService.TPL_REVOKE, selected, 0)).danger();
                button(L.t("Удалить"), x + half + 6, y, w - half - 6, () -> act(AdminService.TPL_DELETE, selected, 0)).danger();
                y -= 30;
                // The − and + buttons leave a gap from x+20 to x+66, where drawDetails draws the
                // blank count.
                button("−", x, y, 20, () -> { blanks = Math.max(1, blanks - 1); m_232761_(); });
                button("+", x + 66, y, 20, () -> { blanks = Math.min(AdminService.MAX_BLANKS, blanks + 1); m_232761_(); });
                button(L.t("Выдать ") + blanks + " " + plural(blanks)
                                + (chosenPlayers.isEmpty() ? "" : L.t(" · игроков: ") + chosenPlayers.size()),
                        x + 92, y, w - 92, () -> act(AdminService.TPL_GIVE, selected, blanks))
                        .primary().enabled(!chosenPlayers.isEmpty());
                y = playersBlock(x, w, y - 6);
            } else {
                button(L.t("Утвердить"), x, y, half, () -> act(AdminService.TPL_APPROVE, selected, 0)).primary();
                button(L.t("Удалить"), x + half + 6, y, w - half - 6, () -> act(AdminService.TPL_DELETE, selected, 0)).danger();
            }
        } else {
            Packets.AdminData.Reg r = reg(selected);
            if (r == null) return;
            if (r.revoked()) {
                // The count argument carries whether the registry entry is a passport: 1 for a
                // passport, 0 otherwise.
                button(L.t("Вернуть в силу"), x, y, w, () -> act(AdminService.REG_RESTORE, selected, r.passport() ? 1 : 0)).primary();
            } else {
                button(L.t("Аннулировать"), x, y, w, () -> act(AdminService.REG_REVOKE, selected, r.passport() ? 1 : 0)).danger();
            }
        }
        // y is never above bottom at this point, so this amounts to the topmost widget's y minus
        // 8.
        actionsTop = Math.min(actionsTop, y) - 8;
    }

    /**
     * Picks one of three noun forms by the last one and two digits. Last digit 1, except 11, gives
     * the first form (1, 21). Last digit 2–4, except 12–14, gives the second form (3, 23).
     * Everything else gives the third (5, 12, 111).
     */
    private static String plural(int n) {
        int a = n % 10, b = n % 100;
        if (a == 1 && b != 11) return L.t("бланк");
        if (a >= 2 && a <= 4 && (b < 12 || b > 14)) return L.t("бланка");
        return L.t("бланков");
    }

    /** Flowing player chips, at most three rows. Returns the y for whatever follows. */
    private int playersBlock(int x, int w, int bottomY) {
        List<String> players = d.players;
        List<int[]> pos = new ArrayList<>();
        int cx = x, row = 0;
        for (String p : players) {
            int cw = this.f_96547_.m_92895_(p) + 20;
            if (cx + cw > x + w && cx > x) { cx = x; row++; if (row >= 3) break; }
            pos.add(new int[]{cx, row, Math.min(cw, w)});
            cx += cw + 4;
        }
        // pos is filled in player order and stops at the first dropped player, so pos index i is
        // player i. With no players, one row of height is still reserved. A break leaves row at 3,
        // past the last row that holds chips.
        int rows = pos.isEmpty() ? 1 : Math.min(row, 2) + 1;
        int top = bottomY - rows * 20;
        for (int i = 0; i < pos.size(); i++) {
            String p = players.get(i);
            int[] q = pos.get(i);
            boolean on = chosenPlayers.contains(p);
            button(p, q[0], top + q[1] * 20, q[2], 16, () -> {
                // Toggles the name: remove() returns false when the name was absent, and then it
                // is added.
                if (!chosenPlayers.remove(p)) chosenPlayers.add(p);
                m_232761_();
            }).selected(on);
        }
        // The 14 pixels above the chips hold the section label that drawDetails places from
        // actionsTop.
        return top - 14;
    }

    private void act(int action, String id, int count) {
        // The chosen players are copied into a new list, so later toggles do not alter the queued
        // packet.
        Net.sendToServer(new Packets.AdminAction(action, id, new ArrayList<>(chosenPlayers), count, query));
    }

    private void refresh() { Net.sendToServer(new Packets.AdminOpen(query)); }

    private StampModel stamp(String id) {
        for (StampModel m : d.stamps) if (m.id.equals(id)) return m;
        return null;
    }

    private Packets.AdminData.Tpl tpl(String id) {
        for (Packets.AdminData.Tpl t : d.templates) if (t.id().equals(id)) return t;
        return null;
    }

    private Packets.AdminData.Reg reg(String id) {
        for (Packets.AdminData.Reg r : d.registry) if (r.id().equals(id)) return r;
        return null;
    }

    /**
     * True only when an approved stamp or an approved template is selected. These are the same
     * cases in which buildDetails adds player chips.
     */
    private boolean canGive() {
        return tab == TAB_STAMPS && stamp(selected) != null && stamp(selected).approved
                || tab == TAB_PASSPORTS && tpl(selected) != null && tpl(selected).approved();
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        m_280273_(g);
        header(g, L.t("Администрация"), "", 12, 16);

        String listTitle = tab == TAB_STAMPS ? L.t("Печати")
                : tab == TAB_PASSPORTS ? L.t("Шаблоны паспортов") : L.t("Реестр");
        Ui.card(g, this.f_96547_, listX, listY, listW, listH, listTitle);
        List<Row> rows = rows();
        String cnt = String.valueOf(rows.size());
        g.m_280056_(this.f_96547_, cnt, listX + listW - 10 - this.f_96547_.m_92895_(cnt), listY + 6, Ui.MUTED, false);

        int areaH = listY + listH - 6 - rowsY;
        // At least one row counts as visible. Scroll is clamped here to 0..rows-visible, so 10
        // rows with 4 visible allow a scroll of 0..6.
        int visible = Math.max(1, areaH / ROW_H);
        scroll = Math.max(0, Math.min(scroll, Math.max(0, rows.size() - visible)));
        g.m_280588_(listX + 1, rowsY, listX + listW - 1, listY + listH - 4);
        // One row past visible is drawn so a partly shown row appears at the bottom.
        for (int i = 0; i < visible + 1 && i + scroll < rows.size(); i++) {
            Row r = rows.get(i + scroll);
            int ry = rowsY + i * ROW_H;
            int rx = listX + 6, rw = listW - 12;
            boolean sel = r.id().equals(selected);
            // Hover also requires the pointer above the list's bottom edge, so a clipped row does
            // not highlight.
            boolean hover = mx >= rx && mx < rx + rw && my >= ry && my < ry + ROW_H - 2 && my < listY + listH - 4;
            if (sel) {
                Ui.round(g, rx, ry, rw, ROW_H - 2, 0xFF2E3448);
                Ui.outline(g, rx, ry, rw, ROW_H - 2, Ui.alpha(Ui.ACCENT, 0.6f));
            } else if (hover) {
                Ui.round(g, rx, ry, rw, ROW_H - 2, 0xFF242A3A);
            }
            // A 2-pixel bar in the row's state color.
            g.m_280509_(rx + 4, ry + 5, rx + 6, ry + ROW_H - 7, r.color());
            int stW = this.f_96547_.m_92895_(r.state());
            // The title width leaves room for the right-aligned state text.
            g.m_280056_(this.f_96547_, Ui.ellipsize(this.f_96547_, r.title(), rw - stW - 22), rx + 11, ry + 3, Ui.TEXT, false);
            g.m_280056_(this.f_96547_, Ui.ellipsize(this.f_96547_, r.sub(), rw - 16), rx + 11, ry + 12, Ui.MUTED, false);
            g.m_280056_(this.f_96547_, r.state(), rx + rw - stW - 5, ry + 3, r.color(), false);
        }
        g.m_280618_();
        if (rows.isEmpty()) {
            String e = tab == TAB_REGISTRY ? L.t("Ничего не найдено")
                    : pendingOnly ? L.t("Нет заявок на рассмотрении") : L.t("Пока пусто");
            g.m_280137_(this.f_96547_, e, listX + listW / 2, rowsY + 20, Ui.FAINT);
        }
        if (rows.size() > visible) {
            int trackH = listY + listH - 8 - rowsY;
            // The thumb height is proportional to the visible share, at least 16 pixels. For
            // example, trackH 200 with 4 of 10 rows visible gives 80, and scroll 3 puts it at
            // rowsY + 120*3/6 = rowsY+60.
            int th = Math.max(16, trackH * visible / rows.size());
            int ty = rowsY + (trackH - th) * scroll / Math.max(1, rows.size() - visible);
            g.m_280509_(listX + listW - 4, ty, listX + listW - 2, ty + th, 0x60FFFFFF);
        }

        drawDetails(g);
        super.m_88315_(g, mx, my, pt);
        renderToast(g);
    }

    private void drawDetails(GuiGraphics g) {
        int x = detX + 10, w = detW - 20;

        if (tab == TAB_PASSPORTS && selected.isEmpty()) {
            Ui.card(g, this.f_96547_, detX, detY, detW, detH, L.t("Готовые шаблоны"));
            g.m_280056_(this.f_96547_, presetEditor
                            ? L.t("Откроется редактор: добавьте эмблему или герб и отправьте.")
                            : L.t("Страны Европы и Турция. Ставятся сразу утверждёнными."),
                    x, detY + 52, Ui.MUTED, false);
            if (d.presets.isEmpty()) {
                g.m_280056_(this.f_96547_, L.t("Нет готовых шаблонов"), x, detY + 70, Ui.FAINT, false);
            }
            // The text is placed under the preset grid using the same 28+38 offset and 21-pixel
            // rows as buildDetails, with ceil(size/2) rows.
            int y = detY + 28 + 38 + ((d.presets.size() + 1) / 2) * 21 + 8;
            g.m_280056_(this.f_96547_, L.t("Чтобы управлять шаблоном, выберите его слева."),
                    x, y, Ui.FAINT, false);
            return;
        }

        if (selected.isEmpty()) {
            Ui.card(g, this.f_96547_, detX, detY, detW, detH, L.t("Подробности"));
            g.m_280137_(this.f_96547_, L.t("Выберите запись слева"), detX + detW / 2, detY + detH / 2 - 4, Ui.FAINT);
            return;
        }

        // Gather the card's fields + a preview for this tab.
        List<String[]> meta = new ArrayList<>();
        String title, stateText;
        int stateColor;
        BufferedImage img = null;
        // The key mixes the selection, both cache versions and the tab, so a change to any of them
        // makes the next draw re-render the preview.
        int key = selected.hashCode() * 31 + StampCache.version * 7 + PassportCache.version + tab * 1013;

        if (tab == TAB_STAMPS) {
            StampModel row = stamp(selected);
            if (row == null) return;
            title = row.org;
            meta.add(new String[]{L.t("Вид"), L.t(StampModel.KIND_NAMES[Math.max(0, Math.min(2, row.kind))])});
            meta.add(new String[]{L.t("Номер"), row.id});
            meta.add(new String[]{L.t("Автор"), row.ownerName});
            meta.add(new String[]{L.t("Создана"), row.created});
            stateText = row.pending() ? L.t("ожидает решения") : row.approved ? L.t("действует") : L.t("отозвана");
            stateColor = row.pending() ? Ui.WARN : row.approved ? Ui.OK : Ui.ERR;
            StampModel full = StampCache.INSTANCE.def(row.id);
            // Rendering happens only when the key differs from the one already shown. If the
            // definition is not cached yet, nothing is rendered and the check repeats next frame.
            if (full != null && key != previewKey)
                img = StampRenderer.render(full, full.hasImage ? StampCache.INSTANCE.image(row.id) : null, 520, null);
        } else if (tab == TAB_PASSPORTS) {
            Packets.AdminData.Tpl t = tpl(selected);
            if (t == null) return;
            title = t.name();
            meta.add(new String[]{L.t("Номер"), t.id()});
            meta.add(new String[]{L.t("Автор"), t.owner()});
            meta.add(new String[]{L.t("Полей"), String.valueOf(t.fields())});
            stateText = t.approved() ? L.t("утверждён") : L.t("ожидает решения");
            stateColor = t.approved() ? Ui.OK : Ui.WARN;
            PassportTemplate full = PassportCache.INSTANCE.template(t.id());
            if (full != null && key != previewKey)
                img = PassportRenderer.renderSpread(full, null, PassportCache.INSTANCE, StampCache.INSTANCE, 1000, false);
        } else {
            Packets.AdminData.Reg r = reg(selected);
            if (r == null) return;
            title = r.kind() + (r.number().isEmpty() ? "" : " № " + r.number());
            meta.add(new String[]{r.passport() ? L.t("Выдал") : L.t("Автор"), r.author()});
            meta.add(new String[]{L.t("Дата"), r.date()});
            meta.add(new String[]{"id", r.id()});
            stateText = r.revoked() ? L.t("аннулирован") : L.t("действует");
            stateColor = r.revoked() ? Ui.ERR : Ui.OK;
        }

        Ui.card(g, this.f_96547_, detX, detY, detW, detH, title);
        int y = detY + 28;
        Ui.pill(g, this.f_96547_, stateText, x, y, stateColor);
        y += 20;
        int col2 = x + 54;
        for (String[] m : meta) {
            g.m_280056_(this.f_96547_, m[0], x, y, Ui.MUTED, false);
            g.m_280056_(this.f_96547_, Ui.ellipsize(this.f_96547_, m[1], w - 54), col2, y, Ui.TEXT_DIM, false);
            y += 11;
        }
        metaBottom = y + 6;

        // Storing the key stops later frames from rendering the same image again.
        if (img != null) { preview.set(img); previewKey = key; }

        // Label sits a touch above the actions; the preview fills what's left.
        int labelY = canGive() ? actionsTop + 4 : actionsTop;
        // The preview is drawn only when the texture matches the current key, so an image from a
        // previous selection is not shown after a click resets previewKey.
        if (tab != TAB_REGISTRY && preview.ready() && previewKey == key) {
            // Space between the metadata and the label, minus 18 pixels. Below 30 pixels the
            // preview is skipped.
            int maxH = labelY - metaBottom - 18;
            if (maxH > 30) {
                int pw = w;
                int ph = pw * preview.h / preview.w;
                if (tab == TAB_STAMPS) {
                    // Stamps are capped at 220 wide when wider than 1.4 times their height, and at
                    // 140 otherwise. If the result is still taller than maxH, both sides shrink to
                    // fit. For example, a 520×260 stamp in w=300 becomes 220×110, and with maxH 80
                    // it becomes 160×80.
                    pw = Math.min(pw - 24, preview.w > preview.h * 1.4 ? 220 : 140);
                    ph = pw * preview.h / preview.w;
                }
                if (ph > maxH) { ph = maxH; pw = ph * preview.w / preview.h; }
                int px = detX + (detW - pw) / 2;
                int py = metaBottom + 8 + (maxH - ph) / 2;
                if (tab == TAB_STAMPS) {
                    // Stamps get a paper backing with a 12-pixel side margin and an 8-pixel top
                    // and bottom margin.
                    Ui.paperFrame(g, px - 12, py - 8, pw + 24, ph + 16);
                    g.m_280509_(px - 12, py - 8, px + pw + 12, py + ph + 8, Ui.PAPER);
                } else {
                    Ui.paperFrame(g, px, py, pw, ph);
                }
                g.m_280411_(preview.id(), px, py, pw, ph, 0, 0, preview.w, preview.h, preview.w, preview.h);
            }
        }
        if (canGive()) {
            Ui.section(g, this.f_96547_, d.players.isEmpty()
                    ? L.t("Кому выдать — никого нет онлайн")
                    : L.t("Кому выдать — нажмите на ники"), x, labelY, w);
            if (tab == TAB_PASSPORTS) {
                // Draw the blank count between the − and + buttons.
                int by = detY + detH - 10 - 20 - 30;
                String n = String.valueOf(blanks);
                Ui.round(g, x + 22, by, 42, 20, Ui.FIELD);
                Ui.outline(g, x + 22, by, 42, 20, Ui.FIELD_BORDER);
                // Centered on x+43, the middle of the 42-wide box that starts at x+22.
                g.m_280056_(this.f_96547_, n, x + 43 - this.f_96547_.m_92895_(n) / 2, by + 6, Ui.TEXT, false);
            }
        }
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // Only button 0 inside the row area selects a row; other input goes to the widgets.
        if (button == 0 && mx >= listX + 6 && mx < listX + listW - 6 && my >= rowsY && my < listY + listH - 4) {
            List<Row> rows = rows();
            // Maps the pointer's y to a row index. For example, my = rowsY+50 gives row 2 plus
            // scroll.
            int i = (int) ((my - rowsY) / ROW_H) + scroll;
            if (i >= 0 && i < rows.size()) {
                selected = rows.get(i).id();
                // Resetting previewKey forces the newly selected item's preview to be rendered.
                previewKey = Integer.MIN_VALUE;
                m_232761_();
                return true;
            }
        }
        return super.m_6375_(mx, my, button);
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        if (mx >= listX && mx < listX + listW) {
            // Moves two rows per step, against the sign of delta. The upper bound is applied in
            // the next m_88315_.
            scroll -= (int) Math.signum(delta) * 2;
            if (scroll < 0) scroll = 0;
            return true;
        }
        return super.m_6050_(mx, my, delta);
    }

    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        // Key 257 or 335 with the search field focused submits the search, the same as the "Найти"
        // button.
        if (search != null && search.m_93696_() && (key == 257 || key == 335)) {
            query = search.m_94155_().trim();
            scroll = 0;
            refresh();
            return true;
        }
        return super.m_7933_(key, scan, mods);
    }

    @Override
    public void m_7861_() {
        // Releases the preview texture along with the screen.
        preview.close();
        super.m_7861_();
    }

    /** Selects a list row as if it had been clicked. */
    public void testSelect(int row) {
        // row is an index straight into rows(), without the scroll offset that a click adds.
        List<Row> rows = rows();
        if (row >= 0 && row < rows.size()) {
            selected = rows.get(row).id();
            previewKey = Integer.MIN_VALUE;
            m_232761_();
        }
    }
}
