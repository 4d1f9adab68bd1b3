package ru.selroro.client.screen;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;

import org.lwjgl.glfw.GLFW;

import ru.selroro.L;
import ru.selroro.client.PageTexture;
import ru.selroro.client.PassportCache;
import ru.selroro.client.StampCache;
import ru.selroro.client.ui.Ui;
import ru.selroro.client.ui.UiButton;
import ru.selroro.client.ui.UiScreen;
import ru.selroro.model.DocModel;
import ru.selroro.model.StampModel;
import ru.selroro.net.Net;
import ru.selroro.net.Packets;

/**
 * Общая оболочка просмотра: страница документа + плавающая панель справа + печать
 * + «лупа».
 */
public abstract class ViewerScreen extends UiScreen {

    protected final PageView view = new PageView();
    protected final StampTool tool = new StampTool();
    protected final InteractionHand hand;
    protected final boolean canStamp;

    /** -1 ещё не проверялось · -2 проверяется · прочее — код вердикта. */
    protected int verifyStatus = -1;
    protected final List<String> infoLines = new ArrayList<>();
    protected boolean showInfo = true;
    protected String subtitle = "";

    // ── геометрия плавающей панели (пересчитывается при ресайзе) ──
    protected int pad = 12;
    protected int panelX;
    protected int panelW = 170;
    protected int nextY;
    protected int cardY;
    protected int cardH;

    private UiButton stampBtn;
    private boolean trayOpen;
    private int renderedKey = Integer.MIN_VALUE;
    private double laidAspect = -1;

    /** Включён ли УФ-свет. */
    protected boolean uvOn;
    /** «Лупа» страницы. */
    protected boolean loupe;

    protected ViewerScreen(Component title, InteractionHand hand, boolean canStamp) {
        super(title);
        this.hand = hand;
        this.canStamp = canStamp;
    }

    // ── hooks под конкретный класс ──
    protected abstract BufferedImage renderPage(int px);
    protected abstract double aspect();
    protected abstract double pageUnitsW();
    protected abstract int contentKey();
    protected abstract int stampCount();

    /** Можно ли сейчас ставить печать. */
    protected boolean stampingAllowed() { return true; }
    /** Дополнительные кнопки панели конкретного экрана. */
    protected void addPanelButtons() { }

    /**
     * Аспект, по которому центрируется группа «страница + панель».
     * По умолчанию = свой аспект вью.
     */
    protected double groupAspect() { return aspect(); }

    /** Есть ли справа карточка с кнопками. */
    protected boolean hasSidePanel() { return true; }

    /** Рисуется под виджетами экрана. */
    protected void renderUnder(GuiGraphics g, int mx, int my) { }

    /** Рисуется поверх виджетов экрана. */
    protected void renderOver(GuiGraphics g, int mx, int my) { }

    /** Заголовок карточки плавающей панели. */
    protected String panelTitle() { return f_96539_.getString(); }

    @Override
    protected void m_7856_() {
        // Плавающая панель ограниченной ширины, привязана к правому краю.
        panelW = Math.max(150, Math.min(200, f_96543_ / 4));
        panelX = f_96543_ - panelW - pad;
        needRebuild = false;
        cardY = pad;
        cardH = f_96544_ - 2 * pad;
        // Layout runs before any button is added, because addBtn places buttons at the final
        // panelX.
        relayout();
        nextY = cardY + 28;

        if (canStamp) {
            stampBtn = addBtn(L.t("Взять печать"), () -> {
                if (!stampingAllowed()) return;
                trayOpen = !trayOpen;
            });
            stampBtn.primary();
        }
        addPanelButtons();

        // Параметры выбранной печати.
        paramsY = -1;
        // paramsY is reset first, so the section header is drawn only when this build actually
        // adds parameter buttons.
        if (tool.active()) addMarkParams();

        nextY += 4;
        addBtn(L.t("Закрыть"), this::m_7379_).ghost();
    }

    private int paramsY = -1;
    private boolean needRebuild;

    /** Вьюпорт страницы: габарит под аспект, в середине группы «страница +
     *  плавающая панель». Если это сдвинуло панель — помечает переборку кнопок. */
    protected void relayout() {
        laidAspect = aspect();
        // Сначала — вью по позиции панели по умолчанию, потом центруем ГРУППУ:
        // за группу отвечает groupAspect().
        int defPanelX = f_96543_ - panelW - pad;
        view.layout(pad, pad + 16, defPanelX - 2 * pad, f_96544_ - 2 * pad - 30, laidAspect);
        if (!hasSidePanel()) return;
        final int gap = 18;
        // Центрируем ГРУППУ по целевому размеру вью.
        PageView probe = new PageView();
        probe.layout(pad, pad + 16, defPanelX - 2 * pad, f_96544_ - 2 * pad - 30, groupAspect());
        // The group is sized by the wider of the real view and the groupAspect() probe. A narrower
        // page is then centered inside that width, so the panel does not jump when the page aspect
        // changes.
        int groupW = Math.max(view.w, probe.w);
        int total = groupW + gap + panelW;
        // On narrow screens the group starts at pad instead of going off the left edge.
        int startX = Math.max(pad, (f_96543_ - total) / 2);
        view.x = startX + (groupW - view.w) / 2;
        // The panel never moves right of its default position beside the right edge.
        int newPanelX = Math.min(defPanelX, startX + groupW + gap);
        if (newPanelX != panelX) {
            // If buttons already exist they sit at the old panel X, so the next render rebuilds
            // them. During init the buttons are added afterwards at the new X.
            if (!m_6702_().isEmpty()) needRebuild = true;
            panelX = newPanelX;
        }
    }

    protected UiButton addBtn(String label, Runnable action) {
        // Buttons are stacked 24 px apart, at the panel's current X.
        UiButton b = button(label, panelX + 8, nextY, panelW - 16, action);
        nextY += 24;
        return b;
    }

    /** Принять результат проверки. */
    public void setVerify(int status, List<String> lines) {
        this.verifyStatus = status;
        this.infoLines.clear();
        this.infoLines.addAll(lines);
        // Every new result shows its details again, even if they were hidden.
        this.showInfo = true;
    }

    /** Запросить у сервера проверку подлинности. */
    protected void requestVerify() {
        Net.sendToServer(new Packets.Verify(hand));
        // Set after sending. setVerify replaces it with the server's verdict.
        this.verifyStatus = -2; // проверяется…
    }

    protected static String statusTitle(int s) {
        return switch (s) {
            case -2 -> L.t("Проверка…");
            case 2 -> L.t("Подлинный");
            case 3 -> L.t("Подделка");
            case 4 -> L.t("Нет в реестре");
            case 5 -> L.t("Отозван");
            case 6 -> L.t("Устаревшая копия");
            case 1 -> L.t("Не выпущен");
            default -> L.t("Не документ");
        };
    }

    protected static int statusColor(int s) {
        return switch (s) {
            case 2 -> Ui.OK;
            case 3, 4, 5 -> Ui.ERR;
            case 6 -> 0xFFFFA048;
            case -2 -> Ui.MUTED;
            default -> Ui.WARN;
        };
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        this.m_280273_(g);

        // Габарит вью зависит от аспекта страницы.
        if (aspect() != laidAspect) relayout();
        // Панель сдвинулась — перестроить кнопки.
        if (needRebuild) { needRebuild = false; this.m_232761_(); }

        // Хедер над вью.
        header(g, f_96539_.getString(), subtitle, view.x, view.y - 16);

        // Перерисовать контент страницы (по ключу позиций печатей + вер. Паспортов).
        // uvMode в ключе: переход к/из УФ-режима перерисовывает страницу.
        int key = contentKey() * 31 + StampCache.version * 17
                + PassportCache.version + uvMode() * 1009;
        // Redraws when the stamp positions, either cache version or the UV mode change, or when
        // the texture was lost. For example, contentKey 5, StampCache 2, PassportCache 3 and
        // uvMode 1 give 155 + 34 + 3 + 1009 = 1201.
        if (key != renderedKey || !view.tex.ready()) {
            renderedKey = key;
            // The key is stored before rendering, so a null image keeps the old texture. Rendering
            // is not retried until the key changes or the texture stops being ready.
            BufferedImage img = renderPage(1400);
            if (img != null) view.tex.set(img);
        }
        view.draw(g);
        drawHolograms(g, mx, my);

        // Черновая печать поверх вью в координатах экрана.
        tool.prune(stampCount());
        tool.drawPending(g, view, pageUnitsW());

        // Плавающая панель — только если она есть у экрана.
        if (hasSidePanel()) {
            Ui.card(g, f_96547_, panelX, cardY, panelW, cardH, panelTitle());
            drawVerify(g);
            // Под выделенной печатью её настройки (заголовок секции).
            if (paramsY >= 0) {
                int k = tool.kind();
                Ui.section(g, f_96547_, k == StampModel.KIND_VISA ? L.t("Виза: тип и срок (дней)")
                        : L.t("Отметка о пересечении"),
                        panelX + 8, paramsY, panelW - 16);
            }
        }

        // Под виджетами.
        renderUnder(g, mx, my);
        // Widgets are drawn between renderUnder and renderOver.
        super.m_88315_(g, mx, my, pt);
        // ПОВЕРХ всех виджетов.
        renderOver(g, mx, my);

        // Лупа — поверх всего, у курсора (кроме режима расстановки).
        if (loupe && !tool.active() && view.contains(mx, my)) drawLoupe(g, mx, my);

        // Drawn after the widgets, so the tray overlaps the panel and page.
        if (trayOpen) drawTray(g, mx, my);

        if (tool.active()) {
            String hint = L.t("ЛКМ — поставить   Колесо / Q E — повернуть   Ctrl+колесо — размер   ПКМ — отмена");
            int w = f_96547_.m_92895_(hint) + 20;
            int x = view.x + (view.w - w) / 2, y = view.y + view.h + 8;
            Ui.round(g, x, y, w, 16, 0xE0151923);
            Ui.outline(g, x, y, w, 16, Ui.alpha(Ui.ACCENT, 0.5f));
            g.m_280056_(f_96547_, hint, x + 10, y + 4, Ui.TEXT_DIM, false);
            // Подхваченную печать рисуем последней — поверх вью и плашки.
            tool.drawDevice(g, view, pageUnitsW(), mx, my);
        }
        // Всплывашки — последними, поверх всего.
        renderToast(g);
    }

    /**
     * Лупа: квадрат рядом с курсором с увеличенным участком страницы.
     */
    private void drawLoupe(GuiGraphics g, int mx, int my) {
        if (!view.tex.ready()) return;
        int size = 120;
        double zoom = 3.2;
        // сместить от курсора, чтобы не закрывать точку
        int bx = mx + 14, by = my - size - 10;
        // Flips the loupe to the other side of the cursor when it would go past the right or top
        // edge.
        if (bx + size > f_96543_ - 4) bx = mx - size - 14;
        if (by < 4) by = my + 14;

        double fx = (mx - view.x) / (double) view.w, fy = (my - view.y) / (double) view.h;
        // With tex.w 1400 and view.w 350 there are 4 texels per screen pixel. srcW is 120 * 4 /
        // 3.2 = 150 texels, drawn into 120 px, which is 3.2 times the view's 0.25.
        double texPerScreen = view.tex.w / (double) view.w;
        double srcW = size * texPerScreen / zoom, srcH = size * texPerScreen / zoom;
        double u = fx * view.tex.w - srcW / 2, v = fy * view.tex.h - srcH / 2;

        // Тень, рамка и подложка.
        Ui.shadow(g, bx, by, size, size, 5);
        g.m_280509_(bx - 2, by - 2, bx + size + 2, by + size + 2, 0xFF2A2F3B);
        g.m_280588_(bx, by, bx + size, by + size);
        g.m_280509_(bx, by, bx + size, by + size, Ui.PAPER);
        // Увеличенный участок страницы.
        int iu = (int) Math.floor(u), iv = (int) Math.floor(v);
        // Floor/ceil plus 2 extra texels, shifted by the sub-pixel remainder, keep the edges of
        // the square covered. The scissor set above clips the overflow.
        int sw = (int) Math.ceil(srcW) + 2, sh = (int) Math.ceil(srcH) + 2;
        double scale = size / srcW;
        int dx = bx - (int) Math.round((u - iu) * scale);
        int dy = by - (int) Math.round((v - iv) * scale);
        g.m_280411_(view.tex.id(), dx, dy,
                (int) Math.round(sw * scale), (int) Math.round(sh * scale),
                iu, iv, sw, sh, view.tex.w, view.tex.h);
        // Ends the scissor set before the zoomed draw, so the frame and crosshair are not clipped.
        g.m_280618_();
        // Рамка + прицел.
        Ui.outline(g, bx - 1, by - 1, size + 2, size + 2, Ui.ACCENT);
        g.m_280509_(bx + size / 2 - 3, by + size / 2, bx + size / 2 + 4, by + size / 2 + 1, 0x60FF3030);
        g.m_280509_(bx + size / 2, by + size / 2 - 3, bx + size / 2 + 1, by + size / 2 + 4, 0x60FF3030);
    }

    /**
     * Голограммы переливаются бегущей бликовой полосой. В УФ-режиме не рисуются.
     */
    private void drawHolograms(GuiGraphics g, int mx, int my) {
        if (uvOn) return;
        long t = System.currentTimeMillis();
        for (double[] h : holograms()) {
            int x = (int) (view.x + h[0] * view.w), y = (int) (view.y + h[1] * view.h);
            int w = Math.max(4, (int) (h[2] * view.w)), hgt = Math.max(4, (int) (h[3] * view.h));
            // Бегущий блик: смещение слева направо с долей от курсора — двигаешь
            // мышью над голограммой и она «поворачивается».
            double phase = (t % 2600) / 2600.0 + (mx - view.x) / (double) Math.max(1, view.w) * 0.8;
            // Wraps the phase to 0..1.
            phase -= Math.floor(phase);
            int band = Math.max(3, w / 3);
            // The band travels from band pixels left of the hologram to band pixels past its right
            // edge. The scissor below hides the parts outside.
            int bx = x - band + (int) (phase * (w + 2 * band));
            g.m_280588_(x, y, x + w, y + hgt);
            for (int i = -band; i <= band; i++) {
                // Alpha falls linearly from the band center to zero at its edges, at most 0.55.
                float a = 1f - Math.abs(i) / (float) band;
                int col = Ui.alpha(i < 0 ? 0xFFB8F2FF : 0xFFFFE6F7, a * 0.55f);
                g.m_280509_(bx + i, y, bx + i + 1, y + hgt, col);
            }
            g.m_280618_();
        }
    }

    private void drawVerify(GuiGraphics g) {
        if (verifyStatus == -1) return;
        int x = panelX + 8, w = panelW - 16;
        // Блок результата — В НИЖНЕЙ части панели, ниже списка кнопок.
        int top = Math.max(nextY + 8, cardY + 40);
        int bottom = cardY + cardH - 8;
        if (bottom - top < 40) {
            // места нет — блок не рисуем
            return;
        }

        int color = statusColor(verifyStatus);
        // Перенос строк по ширине блока.
        List<String> lines = new ArrayList<>();
        if (showInfo) for (String l : infoLines) lines.addAll(Ui.wrap(f_96547_, l, w - 14));
        // 34 px are kept for the title, status and padding, at 10 px per line. For example, a 94
        // px gap gives 6 lines.
        int maxLines = Math.max(0, (bottom - top - 34) / 10);
        boolean cut = lines.size() > maxLines;
        // When cut, one line is given up for the "…". Eight lines with maxLines 6 keep 5 lines,
        // with h = 30 + 50 + 10 = 90.
        if (cut) lines = new ArrayList<>(lines.subList(0, Math.max(0, maxLines - 1)));
        int h = 30 + lines.size() * 10 + (cut ? 10 : 0);
        // The block is anchored to the bottom of the card.
        int y = bottom - h;

        Ui.round(g, x, y, w, h, Ui.CARD_INNER);
        Ui.outline(g, x, y, w, h, Ui.alpha(color, 0.45f));
        g.m_280509_(x + 1, y + 1, x + 3, y + h - 1, color);
        g.m_280056_(f_96547_, L.t("ПРОВЕРКА ПОДЛИННОСТИ"), x + 8, y + 5, Ui.MUTED, false);
        g.m_280056_(f_96547_, statusTitle(verifyStatus), x + 8, y + 16, color, false);
        int yy = y + 28;
        for (String l : lines) {
            g.m_280056_(f_96547_, l, x + 8, yy, Ui.TEXT_DIM, false);
            yy += 10;
        }
        if (cut) g.m_280056_(f_96547_, "…", x + 8, yy, Ui.MUTED, false);
    }

    // ── лоток печатей: всплывает СЛЕВА от панели ──

    private int trayX() { return panelX - trayW() - 6; }
    private int trayW() { return 170; }
    /**
     * The tray aligns with the stamp button's top. Without the button it aligns with the first
     * button row.
     */
    private int trayY() { return stampBtn == null ? cardY + 28 : stampBtn.m_252907_(); }

    private void drawTray(GuiGraphics g, int mx, int my) {
        Map<String, String> stamps = StampTool.inventoryStamps(f_96541_.f_91074_);
        int x = trayX(), y = trayY(), w = trayW();
        int h = stamps.isEmpty() ? 52 : 26 + stamps.size() * 28 + 4;
        Ui.card(g, f_96547_, x, y, w, h, L.t("Ваши печати"));
        if (stamps.isEmpty()) {
            g.m_280056_(f_96547_, L.t("Печатей нет"), x + 10, y + 26, Ui.TEXT_DIM, false);
            g.m_280056_(f_96547_, L.t("Их выдаёт администрация"), x + 10, y + 37, Ui.MUTED, false);
            return;
        }
        int yy = y + 24;
        for (var e : stamps.entrySet()) {
            boolean hover = mx >= x + 4 && mx < x + w - 4 && my >= yy && my < yy + 26;
            if (hover) Ui.round(g, x + 4, yy, w - 8, 26, 0xFF2A3142);
            // миниатюра печати
            Ui.round(g, x + 8, yy + 2, 22, 22, Ui.PAPER);
            PageTexture t = tool.thumb(e.getKey());
            if (t != null) {
                int s = 20; // размер миниатюры
                // Keeps the texture's aspect at 20 px wide, with a height of at least 6. A 40×20
                // texture gives 10 px.
                int tw = s, th = Math.max(6, s * t.h / t.w);
                g.m_280411_(t.id(), x + 9, yy + 3 + (s - th) / 2, tw, th, 0, 0, t.w, t.h, t.w, t.h);
            }
            // An empty display name falls back to the id.
            String name = e.getValue().isEmpty() ? e.getKey() : e.getValue();
            g.m_280056_(f_96547_, Ui.ellipsize(f_96547_, name, w - 46), x + 36, yy + 4, Ui.TEXT, false);
            g.m_280056_(f_96547_, e.getKey(), x + 36, yy + 14, Ui.MUTED, false);
            yy += 28;
        }
    }

    // ── ввод ──

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        if (trayOpen && button == 0) {
            Map<String, String> stamps = StampTool.inventoryStamps(f_96541_.f_91074_);
            int x = trayX(), w = trayW();
            // Rows start 24 px below the tray top with a 28 px pitch, the same as drawTray. Rows
            // past the list are rejected by the idx check.
            if (mx >= x && mx < x + w && my >= trayY() + 24) {
                int idx = (int) ((my - trayY() - 24) / 28.0);
                if (idx >= 0 && idx < stamps.size()) {
                    // Picks the row by the map's iteration order, which is the order drawTray
                    // walks its entries.
                    tool.select(new ArrayList<>(stamps.keySet()).get(idx));
                    trayOpen = false;
                    m_232761_(); // перестроить панель под параметры печати
                    return true;
                }
            }
            // Клик по самой кнопке «Взять печать» не закрывает лоток
            // двойным переключением — его обработает кнопка.
            if (stampBtn == null || !stampBtn.m_5953_(mx, my)) trayOpen = false;
        }

        if (tool.active()) {
            if (button == 1) { tool.cancel(); m_232761_(); // убрать параметры
                return true; }
            if (button == 0 && view.contains(mx, my)) {
                // Clicks during the stamping animation, or when stamping is disallowed, are
                // consumed without placing.
                if (tool.animating() || !stampingAllowed()) return true;
                int nx = view.nx(mx), ny = view.ny(my);
                int k = tool.kind();
                // Визы и отметки о пересечении на первую страницу не ставят.
                if (k != StampModel.KIND_SEAL && k >= 0 && currentPage() == 0) {
                    error(k == StampModel.KIND_VISA
                            ? L.t("Визу ставят на страницу для виз — перелистните паспорт.")
                            : L.t("Погранштамп ставят на страницу для виз — перелистните паспорт."));
                    return true;
                }
                // The server gets the placement; the local place() call below only animates it
                // against the current stamp count.
                Net.sendToServer(new Packets.PlaceStamp(hand, tool.activeId, nx, ny,
                        tool.rot, tool.scale, currentPage(), tool.dir, tool.cat, tool.days));
                tool.place(tool.activeId, nx, ny, stampCount());
                return true;
            }
        }
        return super.m_6375_(mx, my, button);
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        if (tool.active()) {
            // Only the sign of the scroll counts, in steps of 5. Ctrl+wheel resizes and the plain
            // wheel rotates, as the hint says.
            int d = delta > 0 ? 1 : -1;
            if (m_96637_()) tool.resize(d * 5); else tool.rotate(d * 5);
            return true;
        }
        return super.m_6050_(mx, my, delta);
    }

    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        // Escape cancels placing or closes the tray instead of closing the screen.
        if (key == GLFW.GLFW_KEY_ESCAPE && (tool.active() || trayOpen)) {
            tool.cancel(); trayOpen = false; m_232761_(); return true; // перестроить панель
        }
        if (tool.active() && (key == GLFW.GLFW_KEY_Q || key == GLFW.GLFW_KEY_E)) {
            tool.rotate(key == GLFW.GLFW_KEY_Q ? -5 : 5);
            return true;
        }
        return super.m_7933_(key, scan, mods);
    }

    @Override
    public void m_7861_() {
        // Releases the page texture and the tool's resources before the base close.
        view.close();
        tool.close();
        super.m_7861_();
    }

    /** Выбрать печать по id в обход лотка. */
    public void testTool(String id) {
        tool.select(id);
        m_232761_(); // появились параметры — перебрать список кнопок
    }

    // ── УФ-режим и защиты ──

    /** Активная страница для штампа. */
    protected int currentPage() { return 0; }

    /** Поддерживает ли документ УФ/лупу/проверку. */
    protected boolean hasSecurity() { return false; }

    /** Области голограмм в координатах вью (доли 0..1): {x, y, w, h}. */
    protected List<double[]> holograms() { return List.of(); }

    /** Режим УФ для отрисовки: 0 — выкл, 1 — документ подлинный, 2 — прочее. */
    protected int uvMode() {
        // 1 only when the last verdict is authentic (2). Any other status, including unchecked,
        // gives 2.
        if (!uvOn) return 0;
        return verifyStatus == 2 ? 1 : 2;
    }

    /** Кнопки «УФ-свет» и «Лупа». Включение УФ запрашивает проверку, если её ещё нет. */
    protected void addSecurityButtons() {
        addBtn(L.t("УФ-свет"), () -> {
            uvOn = !uvOn;
            // Turning UV on asks for a check unless the document is already authentic. The rebuild
            // refreshes the selected states.
            if (uvOn && verifyStatus != 2) requestVerify();
            m_232761_();
        }).selected(uvOn);
        addBtn(L.t("Лупа"), () -> {
            loupe = !loupe;
            m_232761_();
        }).selected(loupe);
    }

    /** Параметры отметки о пересечении (вид 1) и визы (вид 2). */
    private void addMarkParams() {
        int kind = tool.kind();
        // Only kinds 1 and 2 have parameters. For other kinds paramsY stays -1 and no header is
        // drawn.
        if (kind != StampModel.KIND_BORDER && kind != StampModel.KIND_VISA) return;
        int x = panelX + 8, w = panelW - 16;
        nextY += 6;
        paramsY = nextY;
        nextY += 12;
        if (kind == StampModel.KIND_BORDER) {
            int half = (w - 4) / 2;
            button(L.t("Въезд"), x, nextY, half, 18, () -> {
                tool.dir = 1;
                m_232761_();
            }).selected(tool.dir != 2);
            button(L.t("Выезд"), x + half + 4, nextY, w - half - 4, 18, () -> {
                tool.dir = 2;
                m_232761_();
            }).selected(tool.dir == 2);
            nextY += 22;
        }
        // Категории — сеткой в две колонки; одинокая последняя — во всю ширину.
        String[] cats = DocModel.StampRef.CATEGORIES_UI;
        int cw = (w - 4) / 2;
        for (int i = 0; i < cats.length; i++) {
            int k = i;
            int col = i % 2, row = i / 2;
            button(cats[i], x + col * (cw + 4), nextY + row * 20,
                    i == cats.length - 1 && col == 0 ? w : cw, 18, () -> {
                tool.cat = k;
                m_232761_();
            }).selected(tool.cat == i);
        }
        // Rows are rounded up. Five categories give 3 rows and nextY += 62.
        nextY += (cats.length + 1) / 2 * 20 + 2;
        if (kind == StampModel.KIND_VISA) {
            int[] days = DocModel.StampRef.VISA_DAYS;
            // Splits the width with 2 px gaps. w 154 with four options gives 37 px each.
            int dw = (w - 2 * (days.length - 1)) / days.length;
            for (int i = 0; i < days.length; i++) {
                int d = days[i];
                button(String.valueOf(d), x + i * (dw + 2), nextY + 12, dw, 18, () -> {
                    tool.days = d;
                    m_232761_();
                }).selected(tool.days == d);
            }
            // A 12 px offset plus the 18 px buttons and a 4 px gap.
            nextY += 34;
        }
    }
}
