/*
 * Lets the user draw a signature with the mouse on a logical 256×96 canvas and passes the result
 * to the Done callback. Press, drag and release events feed addPoint, which appends packed points
 * and -1 stroke separators to data up to 896 entries; undo, the clear button and result all work
 * on that list. Whenever dirty is set, redraw rasterises the list at three times size into a
 * PageTexture, and the render method scales that texture onto the on-screen canvas. The chosen
 * brush, colour and size are copied into the static last, so the next signature screen starts with
 * them.
 */
package ru.selroro.client.screen;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import ru.selroro.L;
import ru.selroro.client.PageTexture;
import ru.selroro.client.render.DocRenderer;
import ru.selroro.client.ui.Ui;
import ru.selroro.client.ui.UiButton;
import ru.selroro.client.ui.UiField;
import ru.selroro.client.ui.UiScreen;
import ru.selroro.model.Limits;
import ru.selroro.model.SigStyle;

/** Экран рисования подписи: холст 256×96, выбор кисти, цвета и толщины,
 *  необязательное поле должности. «Готово» доступна, когда подпись
 *  достаточно длинная; результат — заголовок стиля и точки штрихов.
 */
public final class SignatureScreen extends UiScreen {
    private final Screen parent;
    private final boolean askPosition;
    private final String initPosition;
    private final String doneLabel;
    private final Done done;

    /**
     * Flat stroke list in logical canvas coordinates, capped at 896 entries by addPoint and
     * emptied by the clear button.
     */
    private final List<Integer> data = new ArrayList<>();
    private static SigStyle last = new SigStyle(); // запоминаем стиль между подписями
    /**
     * A copy of last, so changes made here reach last only through styleChanged.
     */
    private final SigStyle style = new SigStyle(last.brush, last.color, last.size);
    private int toolY;
    private boolean drawing;
    /**
     * Starts true so the first render builds the texture.
     */
    private boolean dirty = true;
    private final PageTexture tex = new PageTexture();

    private EditBox position;
    private UiButton doneBtn;
    private int cx, cy, cw, ch;    // холст подписи на экране
    private int cardX, cardY, cardW, cardH;

    /**
     * Receives the trimmed position, which is empty when none was asked for, and the array built
     * by result().
     */
    public interface Done { void accept(String position, int[] stroke); }

    public SignatureScreen(Screen parent, boolean askPosition, String initPosition,
                           String doneLabel, Done done) {
        super(Component.m_237113_(L.t("Подпись")));
        this.parent = parent;
        this.askPosition = askPosition;
        this.initPosition = initPosition == null ? "" : initPosition;
        this.doneLabel = doneLabel;
        this.done = done;
    }

    @Override protected void m_7856_() {
        // Card width is capped at 520 px, and the canvas height follows the 256:96 ratio; for
        // example, cw 496 gives ch 186.
        cardW = Math.min(f_96543_ - 24, 520);
        int pad = 12;
        cw = cardW - pad * 2;
        ch = cw * 96 / 256; // холст 256×96
        int top = (askPosition ? 32 : 0) + 46; // поле должности + панель инструментов
        // Card height is the title (26), the hint line (18), the position field and toolbar, the
        // canvas, padding, the button row (20) and padding.
        cardH = 26 + 18 + top + ch + pad + 20 + pad;
        // If the card is taller than the window minus 16 px, the canvas height shrinks to fit,
        // never below 56, and the width is recomputed from the 256:96 ratio, so the canvas can end
        // up narrower than the card.
        if (cardH > f_96544_ - 16) {
            ch = Math.max(56, (f_96544_ - 16) - (cardH - ch));
            cw = ch * 256 / 96;
            cardH = 26 + 18 + top + ch + pad + 20 + pad;
        }
        cardX = (f_96543_ - cardW) / 2;
        cardY = Math.max(8, (f_96544_ - cardH) / 2);
        cx = cardX + (cardW - cw) / 2;
        cy = cardY + 26 + 18 + top;
        toolY = cy - 46;

        // Keeps the typed position across widget rebuilds such as the one styleChanged triggers;
        // only the first init uses initPosition.
        String keep = position != null ? position.m_94155_() : initPosition;
        if (askPosition) {
            UiField f = field(cardX + pad, cardY + 26 + 18 + 10 - 4, cardW - pad * 2,
                    L.t("Например, Секретарь"), keep, Limits.POSITION, null);
            f.label(L.t("Ваша должность"));
            position = f;
        }
        // Панель инструментов: стили, палитра, размер.
        int tx = cardX + pad, tw = cardW - pad * 2;
        // Brush buttons share one row with 3 px gaps, and the last button takes the remaining
        // width so rounding leaves no gap at the right edge.
        int n = SigStyle.BRUSHES.length, bw0 = (tw - 3 * (n - 1)) / n;
        for (int i = 0; i < n; i++) {
            final int k = i;
            button(L.t(SigStyle.BRUSHES_SHORT[i]),
                    tx + i * (bw0 + 3), toolY, i == n - 1 ? tw - (n - 1) * (bw0 + 3) : bw0, 18,
                    () -> { style.brush = k; styleChanged(); }).selected(style.brush == i);
        }
        int ry = toolY + 22;
        for (int i = 0; i < SigStyle.COLORS.length; i++) {
            final int k = i;
            button("", tx + i * 25, ry, 22, 18, () -> { style.color = k; styleChanged(); })
                    .swatch(SigStyle.COLORS[i]).selected(style.color == i);
        }
        // The + button sits at the right edge and the − button 84 px to its left; the render
        // method centres the size label in the 64 px between them.
        int sx = tx + tw - 20;
        button("+", sx, ry, 20, 18, () -> { style.size = Math.min(SigStyle.MAX_SIZE, style.size + 1); styleChanged(); })
                .enabled(style.size < SigStyle.MAX_SIZE);
        button("−", sx - 84, ry, 20, 18, () -> { style.size = Math.max(SigStyle.MIN_SIZE, style.size - 1); styleChanged(); })
                .enabled(style.size > SigStyle.MIN_SIZE);

        int by = cy + ch + pad;
        int x = cardX + pad, w = cardW - pad * 2;
        // Four buttons share the row, each at most 110 px wide.
        int bw = Math.min(110, (w - 12) / 4);
        button(L.t("Очистить"), x, by, bw, () -> { data.clear(); dirty = true; });
        button(L.t("Отменить штрих"), x + bw + 4, by, bw, this::undo);
        doneBtn = button(doneLabel, x + w - bw, by, bw, this::finish).primary();
        button(L.t("Назад"), x + w - bw * 2 - 4, by, bw, this::m_7379_).ghost();
    }

    /**
     * Saves the style into last for the next screen and marks the canvas for redraw, since both
     * the strokes and the empty-canvas sample are drawn in the current style.
     */
    private void styleChanged() {
        last = new SigStyle(style.brush, style.color, style.size);
        dirty = true;
        m_232761_(); // пересобрать кнопки, чтобы обновить выделение
    }

    // ── данные ─────────────────────────────────────────────────────────────
    private int points() {
        // Counts points and skips separators; finish and the enabled state of the done button both
        // require at least Limits.SIG_MIN_POINTS.
        int n = 0; for (int v : data) if (v != -1) n++; return n;
    }

    /**
     * First strips trailing separators, then the points of the last stroke; for example,
     * [a,b,-1,c,d] becomes [a,b,-1], and the next stroke reuses that separator instead of adding a
     * second one.
     */
    private void undo() {
        while (!data.isEmpty() && data.get(data.size() - 1) == -1) data.remove(data.size() - 1);
        while (!data.isEmpty() && data.get(data.size() - 1) != -1) data.remove(data.size() - 1);
        dirty = true;
    }

    /** Слово 0 — заголовок стиля, дальше точки (x | y << 8), штрихи разделены -1. */
    private int[] result() {
        // Works on a copy, so trailing separators are dropped from the output without changing
        // data.
        List<Integer> d = new ArrayList<>(data);
        while (!d.isEmpty() && d.get(d.size() - 1) == -1) d.remove(d.size() - 1);
        // The array holds the header plus every stored entry; an empty canvas yields a
        // single-element array, which redraw treats as nothing drawn.
        int[] out = new int[d.size() + 1];
        out[0] = style.header();
        for (int i = 0; i < d.size(); i++) out[i + 1] = d.get(i);
        return out;
    }

    private void finish() {
        if (points() < Limits.SIG_MIN_POINTS) { error(L.t("Нарисуйте подпись подлиннее.")); return; }
        // position is null when askPosition is false, so pos stays empty and passes the check
        // below.
        String pos = position == null ? "" : position.m_94155_().trim();
        if (askPosition && pos.isEmpty()) { error(L.t("Укажите должность.")); return; }
        done.accept(pos, result());
    }

    // ── ввод ────────────────────────────────────────────────────────────────
    private boolean inCanvas(double mx, double my) {
        return mx >= cx && mx < cx + cw && my >= cy && my < cy + ch;
    }

    /**
     * Map screen coordinates onto the 256×96 grid, clamped to 0–255 and 0–95 so that x and y each
     * fit in 8 bits of the packed value; for example, the midpoint of a 496 px canvas gives x 128.
     */
    private int lx(double mx) { return (int) Math.max(0, Math.min(255, (mx - cx) / cw * 256)); }
    private int ly(double my) { return (int) Math.max(0, Math.min(95, (my - cy) / ch * 96)); }

    private void addPoint(double mx, double my, boolean start) {
        // The cap counts separators as well as points.
        if (data.size() >= 896) return;
        int x = lx(mx), y = ly(my);
        int v = x | (y << 8);
        if (start) {
            // A separator is added only after a non-empty stroke, so the data never starts with -1
            // or holds two in a row. With 895 entries only the separator fits under the cap, and
            // the drags after it add nothing.
            if (!data.isEmpty() && data.get(data.size() - 1) != -1) data.add(-1);
            if (data.size() < 896) data.add(v);
        } else {
            // A drag that has no started stroke, for example because the cap blocked its first
            // point, adds nothing.
            if (data.isEmpty() || data.get(data.size() - 1) == -1) return;
            int last = data.get(data.size() - 1);
            // Unpacks the previous point's x from the low 8 bits and its y from the next 8; a
            // one-unit straight step (1 + 0 = 1) is skipped, while a diagonal step (1 + 1 = 2) is
            // kept.
            int dx = (last & 255) - x, dy = ((last >> 8) & 255) - y;
            if (dx * dx + dy * dy < 2) return; // точка вплотную к предыдущей
            data.add(v);
        }
        dirty = true;
    }

    @Override public boolean m_6375_(double mx, double my, int button) {
        // A press inside the canvas starts a stroke and is consumed; later drags are followed even
        // outside the canvas, with their coordinates clamped to its edges.
        if (button == 0 && inCanvas(mx, my)) { drawing = true; addPoint(mx, my, true); return true; }
        return super.m_6375_(mx, my, button);
    }

    @Override public boolean m_7979_(double mx, double my, int button, double dx, double dy) {
        if (drawing && button == 0) { addPoint(mx, my, false); return true; }
        return super.m_7979_(mx, my, button, dx, dy);
    }

    @Override public boolean m_6348_(double mx, double my, int button) {
        if (button == 0) drawing = false;
        return super.m_6348_(mx, my, button);
    }

    // ── отрисовка ───────────────────────────────────────────────────────────
    /** Перерисовывает холст: бумага, базовая линия, текущая подпись
     *  или бледный образец, пока ничего не нарисовано. */
    private void redraw() {
        // Rasterises at three times the logical size so the texture stays sharp when scaled; the
        // baseline lies at logical y 80, with a cross at its left end.
        int s = 3;
        BufferedImage img = new BufferedImage(256 * s, 96 * s, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(251, 248, 240)); // тёплая бумага
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        // базовая линия и Х: от какой черты начинать подпись
        g.setColor(new Color(205, 196, 176));
        g.setStroke(new BasicStroke(2f));
        g.drawLine(12 * s, 80 * s, 244 * s, 80 * s);
        g.setStroke(new BasicStroke(1.5f));
        g.drawLine(12 * s, 72 * s, 20 * s, 80 * s);
        g.drawLine(20 * s, 72 * s, 12 * s, 80 * s);

        // result() holds only the header when nothing has been drawn.
        int[] arr = result();
        if (arr.length > 1) {
            DocRenderer.drawSignature(g, arr, 0, 0, 256 * s, 96 * s, new Color(0x16, 0x24, 0x80));
        } else {
            // Холст пуст: показываем полупрозрачный образец росчерка выбранным стилем.
            BufferedImage layer = new BufferedImage(img.getWidth(), img.getHeight(),
                    BufferedImage.TYPE_INT_ARGB);
            Graphics2D lg = layer.createGraphics();
            lg.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            DocRenderer.drawSignature(lg, demo(), 0, 0, 256 * s, 96 * s, new Color(0x16, 0x24, 0x80));
            lg.dispose();
            Composite oc = g.getComposite();
            g.setComposite(AlphaComposite.SrcOver.derive(0.2f));
            g.drawImage(layer, 0, 0, null);
            g.setComposite(oc);
        }
        g.dispose();
        tex.set(img);
        dirty = false;
    }

    /** Образец росчерка для пустого холста, в формате штрихов. */
    private int[] demo() {
        List<Integer> d = new ArrayList<>();
        d.add(style.header());
        // 51 points along a damped sine: x runs from 40 to 210, the swing shrinks from 16 to 9.6,
        // and the curve drifts 8 units upward; for example, i 0 gives (40, 52).
        for (int i = 0; i <= 50; i++) {
            double t = i / 50.0;
            int x = (int) (40 + t * 170);
            int y = (int) (52 + Math.sin(t * 9) * 16 * (1 - t * 0.4) - t * 8);
            d.add(x | (y << 8));
        }
        int[] out = new int[d.size()];
        for (int i = 0; i < out.length; i++) out[i] = d.get(i);
        return out;
    }

    @Override public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        m_280273_(g);
        // Rebuilds the texture only when the strokes or style have changed, or when the texture
        // has not yet been created.
        if (dirty || !tex.ready()) redraw();
        Ui.card(g, f_96547_, cardX, cardY, cardW, cardH, L.t("Подпись"));
        g.m_280056_(f_96547_, L.t("Зажмите левую кнопку мыши и распишитесь в поле ниже"),
                cardX + 12, cardY + 28, Ui.MUTED, false);

        Ui.paperFrame(g, cx, cy, cw, ch);
        g.m_280411_(tex.id(), cx, cy, cw, ch, 0, 0, tex.w, tex.h, tex.w, tex.h);
        if (inCanvas(mx, my)) Ui.outline(g, cx - 1, cy - 1, cw + 2, ch + 2, Ui.alpha(Ui.ACCENT, 0.6f));

        // The enabled state is refreshed every frame because drawing changes the point count
        // without rebuilding the widgets.
        doneBtn.f_93623_ = points() >= Limits.SIG_MIN_POINTS;
        String sz = L.t("Толщина ") + style.size;
        int center = cardX + cardW - 12 - 20 - 32;
        g.m_280056_(f_96547_, sz, center - f_96547_.m_92895_(sz) / 2, toolY + 22 + 5, Ui.TEXT_DIM, false);
        g.m_280056_(f_96547_, L.t(SigStyle.COLOR_NAMES[style.color]) + L.t(" чернила"),
                cardX + 12 + 100 + 6, toolY + 22 + 5, Ui.MUTED, false);
        // индикатор запаса штрихов
        int left = Math.max(0, (896 - data.size()) * 100 / 896);
        int bx = cx + cw - 64, by = cy + ch - 9;
        g.m_280509_(bx, by, bx + 56, by + 3, 0x30000000);
        g.m_280509_(bx, by, bx + 56 * left / 100, by + 3,
                left > 20 ? 0x80405070 : 0xC0C04040);

        super.m_88315_(g, mx, my, pt);
        renderToast(g);
    }

    /**
     * Closing returns to the parent screen; the back button takes the same path.
     */
    @Override public void m_7379_() { f_96541_.m_91152_(parent); }

    /**
     * Frees the canvas texture when the screen is removed.
     */
    @Override public void m_7861_() { tex.close(); super.m_7861_(); }
}
