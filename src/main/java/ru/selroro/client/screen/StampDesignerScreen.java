/*
 * Screen for designing a stamp and sending it for approval. The left card edits a StampModel
 * (kind, shape, ink color, inscriptions) on tab 0 and loads and processes a source picture on tab
 * 1; the right card shows a preview from StampRenderer. Widgets are rebuilt on every layout
 * change, so typed text is mirrored into the v* strings and fed back into the new boxes. A picture
 * loads asynchronously, then rebuildImage filters it and encodes it to png. The dirty flag limits
 * preview re-rendering to frames after a change, and submit validates a copy of the model before
 * sending it with png.
 */
package ru.selroro.client.screen;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

import ru.selroro.L;
import ru.selroro.client.ImageUtil;
import ru.selroro.client.PageTexture;
import ru.selroro.client.WebImage;
import ru.selroro.client.render.ImageFx;
import ru.selroro.client.render.StampRenderer;
import ru.selroro.client.ui.Ui;
import ru.selroro.client.ui.UiField;
import ru.selroro.client.ui.UiScreen;
import ru.selroro.model.Limits;
import ru.selroro.model.StampModel;
import ru.selroro.net.Net;
import ru.selroro.net.Packets;

/**
 * Stamp designer: left panel — fields & tabs, right panel — live print
 * preview rendered by {@link StampRenderer}.
 */
public final class StampDesignerScreen extends UiScreen {

    /**
     * Holds kind, shape, color and hasImage; the inscriptions are only written into copies made by
     * previewModel and submit.
     */
    private final StampModel model = new StampModel();
    /**
     * Recreated by each m_7856_ run. org, top, bottom and center exist on both tabs so submit and
     * previewModel can always read them; source exists only on tab 1 and hex only on tab 0.
     */
    private EditBox org, top, bottom, center, source, hex;

    /**
     * 0 is the design tab, 1 is the image tab.
     */
    private int tab;
    /**
     * processed is decoded from png, so the preview shows exactly the pixels that submit sends.
     */
    private BufferedImage original, processed;
    private byte[] png;
    private boolean removeBg, ink, crop = true;
    /**
     * tol is clamped to 5..160 and thr to 20..95, both in steps of 8; thr is passed to inkify as a
     * fraction, so 70 becomes 0.7.
     */
    private int tol = 40, thr = 70;
    private String status = "";
    private int statusColor = 0xFFAAAAAA;

    /**
     * Starts true so the first frame renders a preview.
     */
    private boolean dirty = true;
    /**
     * Set until a load completes or fails, so a second load cannot start meanwhile.
     */
    private boolean loading;
    private final PageTexture preview = new PageTexture();
    /**
     * Card geometry computed in m_7856_ and reused by m_88315_.
     */
    private int left, formW, formY, formH;

    /**
     * Survive widget rebuilds; the new boxes are created from these values.
     */
    private String vOrg = "", vTop = "", vBottom = "", vCenter = "", vSource = "";

    public StampDesignerScreen() {
        super(Component.m_237113_(L.t("Конструктор печати")));
        model.shape = StampModel.SHAPE_CIRCLE; // default to a circle
    }

    /**
     * The button index is stored directly as model.shape, so this order has to match the shape
     * values; border kind only offers the first three.
     */
    private static final String[] SHAPE_SHORT = {
            "Круг", "Овал", "Прямоуг.", "Картинка"};

    @Override
    protected void m_7856_() {
        left = 12;
        formY = 12;
        // Two fifths of f_96543_, clamped to 240..330: 900 gives 330, 500 gives 240.
        formW = Math.max(240, Math.min(330, f_96543_ * 2 / 5));
        formH = f_96544_ - 24;

        int x = left + 10, w = formW - 20, y = formY + 28;
        int half = (w - 4) / 2;
        button(L.t("Оформление"), x, y, half, 18, () -> setTab(0)).selected(tab == 0);
        button(L.t("Изображение") + (processed != null ? " ✔" : ""),
                x + half + 4, y, w - half - 4, 18, () -> setTab(1)).selected(tab == 1);
        y += 30;

        if (tab == 0) {
            // The third kind button takes the leftover width so rounding leaves no gap: w = 310
            // gives kw = 101 and a last button of 102.
            int kw = (w - 6) / 3;
            for (int i = 0; i < StampModel.KIND_NAMES.length; i++) {
                int k = i;
                button(L.t(StampModel.KIND_NAMES[i]), x + i * (kw + 3), y + 10,
                        i == 2 ? w - 2 * (kw + 3) : kw, 18, () -> {
                            // Syncs before switching so text typed in the old layout is kept.
                            syncValues();
                            model.kind = k;
                            // Border kind caps the shape at SHAPE_RECT, matching the three shape
                            // buttons it is offered.
                            if (k == StampModel.KIND_BORDER && model.shape > StampModel.SHAPE_RECT) model.shape = StampModel.SHAPE_RECT;
                            dirty = true;
                            m_232761_();
                        }).selected(model.kind == i);
            }
            y += 30;
        }

        boolean mark = model.kind != StampModel.KIND_SEAL;
        // The inscription boxes sit below the kind row (+10), the shape row (+30, absent for
        // visa), the color row (+30) and 8 pixels for the label, even though those rows are built
        // later.
        int fy = y + 10 + (model.kind == StampModel.KIND_VISA ? 0 : 30) + 30 + 8;
        org = edit(x, fy, w, L.t("Например, Мэрия Новограда"), vOrg, Limits.STAMP_ORG,
                L.t("Название (для списков)"));
        top = edit(x, fy + 30, w, mark ? L.t("Например, REPUBLIK NOVOGRAD") : L.t("Текст по верхней дуге"),
                vTop, Limits.STAMP_TEXT, mark ? L.t("Государство") : L.t("Верхняя дуга"));
        bottom = edit(x, fy + 60, w,
                model.kind == StampModel.KIND_BORDER ? L.t("Например, AIRPORT NOVOGRAD")
                        : model.kind == StampModel.KIND_VISA ? L.t("Например, КОНСУЛЬСТВО") : L.t("Текст по нижней дуге"),
                vBottom, Limits.STAMP_TEXT,
                model.kind == StampModel.KIND_BORDER ? L.t("Пункт пропуска")
                        : model.kind == StampModel.KIND_VISA ? L.t("Кем выдана") : L.t("Нижняя дуга"));
        center = edit(x, fy + 90, w, L.t("| — перенос строки"), vCenter, 88, L.t("Центр"));

        // Boxes stay in the layout on tab 1 but are hidden; the center box shows only for the seal
        // kind.
        for (EditBox e : new EditBox[]{org, top, bottom, center}) e.f_93624_ = tab == 0;
        center.f_93624_ = tab == 0 && !mark;

        if (tab == 0 && model.kind != StampModel.KIND_VISA) {
            int shapes = model.kind == StampModel.KIND_BORDER ? 3 : SHAPE_SHORT.length;
            // Equal widths with 3-pixel gaps: w = 310 and four shapes give (310 − 9) / 4 = 75.
            int sw = (w - 3 * (shapes - 1)) / shapes;
            for (int i = 0; i < shapes; i++) {
                int k = i;
                button(L.t(SHAPE_SHORT[i]), x + i * (sw + 3), y + 10, sw, 18, () -> {
                    model.shape = k;
                    dirty = true;
                    syncValues();
                    m_232761_();
                }).selected(model.shape == i);
            }
            y += 30;
        }

        if (tab == 0) {
            for (int i = 0; i < StampModel.PRESET_COLORS.length; i++) {
                // Selection compares only the low 24 bits, since the model color may carry an
                // alpha byte.
                int c = StampModel.PRESET_COLORS[i];
                button("", x + i * 25, y + 10, 22, 18, () -> {
                    model.color = c;
                    onColorChanged();
                    syncValues();
                    m_232761_();
                }).swatch(c).selected((model.color & 0xFFFFFF) == c);
            }
            // The hex field takes whatever width remains right of the swatches.
            int hx = x + StampModel.PRESET_COLORS.length * 25 + 6;
            hex = field(hx, y + 10, x + w - hx, "#RRGGBB",
                    String.format("%06X", model.color & 0xFFFFFF), 7, sv -> {
                        try {
                            // The color changes only once six digits remain after an optional '#':
                            // "#1A2B3C" becomes 0x1A2B3C; partial or invalid input leaves the
                            // color as it was.
                            String t = sv.startsWith("#") ? sv.substring(1) : sv;
                            if (t.length() == 6) {
                                model.color = Integer.parseInt(t, 16);
                                onColorChanged();
                            }
                        } catch (NumberFormatException ignored) {
                        }
                    });
        } else {
            // Mirrored into vSource on each change so the link survives a rebuild.
            source = field(x, y + 10, w - 80, L.t("Ссылка или файл"), vSource, 500, sv -> vSource = sv);
            ((UiField) source).label(L.t("Источник (PNG, JPG, GIF, BMP)"));
            button(L.t("Загрузить"), x + w - 76, y + 9, 76, this::loadFromField).primary();
            y += 46;

            // Leaves room for the two 22-pixel − and + buttons and their gaps.
            int bw = w - 44 - 8;
            button(L.t("Убрать фон"), x, y, bw, () -> {
                removeBg = !removeBg;
                rebuildImage();
                m_232761_();
            }).selected(removeBg);
            button("−", x + bw + 4, y, 22, () -> {
                // Step buttons only rebuild the image; they are enabled only while the matching
                // option is on.
                tol = Math.max(5, tol - 8);
                rebuildImage();
            }).enabled(removeBg);
            button("+", x + bw + 30, y, 22, () -> {
                tol = Math.min(160, tol + 8);
                rebuildImage();
            }).enabled(removeBg);
            y += 24;
            button(L.t("В один цвет (оттиск)"), x, y, bw, () -> {
                ink = !ink;
                rebuildImage();
                m_232761_();
            }).selected(ink);
            button("−", x + bw + 4, y, 22, () -> {
                thr = Math.max(20, thr - 8);
                rebuildImage();
            }).enabled(ink);
            button("+", x + bw + 30, y, 22, () -> {
                thr = Math.min(95, thr + 8);
                rebuildImage();
            }).enabled(ink);
            y += 24;
            button(L.t("Обрезать пустые края"), x, y, w, () -> {
                crop = !crop;
                rebuildImage();
                m_232761_();
            }).selected(crop);
            y += 24;
            // Reverts the picture-only shape to a circle, because submit rejects SHAPE_IMAGE
            // without png.
            button(L.t("Убрать картинку"), x, y, w, () -> {
                original = null;
                if (model.shape == StampModel.SHAPE_IMAGE) model.shape = StampModel.SHAPE_CIRCLE;
                rebuildImage();
                info(L.t("Картинка убрана"));
                m_232761_();
            }).danger().enabled(original != null);
        }

        // Pins the submit and close buttons to the bottom of the card.
        int footY = formY + formH - 10 - 20 - 24;
        button(L.t("Отправить на утверждение"), x, footY, w, this::submit).primary();
        button(L.t("Закрыть"), x, footY + 24, w, this::m_7379_).ghost();
    }

    private void setTab(int t) {
        syncValues();
        tab = t;
        m_232761_();
    }

    /**
     * Null checks cover the first layout, before any box exists.
     */
    private void syncValues() {
        if (org != null) vOrg = org.m_94155_();
        if (top != null) vTop = top.m_94155_();
        if (bottom != null) vBottom = bottom.m_94155_();
        if (center != null) vCenter = center.m_94155_();
    }

    private EditBox edit(int x, int y, int w, String hint, String value, int max, String label) {
        // Any edit marks the preview stale.
        UiField f = field(x, y, w, hint, value, max, sv -> dirty = true);
        f.label(label);
        return f;
    }

    // ---------- image ----------

    private void loadFromField() {
        vSource = source.m_94155_();
        startLoad(vSource);
    }

    private void startLoad(String input) {
        // Ignores a new request while one is pending; loading is cleared on both the success and
        // failure paths.
        if (loading) return;
        loading = true;
        status = L.t("Загрузка…");
        statusColor = Ui.WARN;
        // Results are applied through f_96541_.execute rather than on the thread that completed
        // the load.
        WebImage.load(input).thenAccept(img -> f_96541_.execute(() -> {
            loading = false;
            // Fits the picture within 512×512 before any processing.
            original = ImageFx.fit(img, 512, 512);
            // Turns background removal on for a picture wider than 64 pixels whose corners are
            // opaque, unless the user already enabled ink or removal.
            if (original.getWidth() > 64 && !ink && !removeBg && looksOpaque(original)) removeBg = true;
            // For the plain stamp kind, switch to the picture-only shape after loading.
            if (model.kind == StampModel.KIND_SEAL && model.shape != StampModel.SHAPE_IMAGE) {
                model.shape = StampModel.SHAPE_IMAGE;
                info(L.t("Показывается только ваша картинка. Чтобы добавить рамку и надписи — выберите форму."));
            }
            rebuildImage();
            syncValues();
            m_232761_();
        })).exceptionally(ex -> {
            f_96541_.execute(() -> {
                loading = false;
                status = L.t("Ошибка: ") + WebImage.reason(ex);
                statusColor = Ui.ERR;
            });
            return null;
        });
    }

    /**
     * Both the top-left and bottom-right pixels must have alpha above 200 of 255.
     */
    private static boolean looksOpaque(BufferedImage img) {
        return (img.getRGB(0, 0) >>> 24) > 200
                && (img.getRGB(img.getWidth() - 1, img.getHeight() - 1) >>> 24) > 200;
    }

    /**
     * Filters run in a fixed order: background removal, ink, then crop, so cropping trims what the
     * earlier steps cleared. Any failure clears png, processed and hasImage together so they never
     * disagree.
     */
    private void rebuildImage() {
        dirty = true;
        if (original == null) {
            processed = null;
            png = null;
            model.hasImage = false;
            return;
        }
        try {
            BufferedImage img = ImageFx.toArgb(original);
            if (removeBg) img = ImageFx.removeBackground(img, tol);
            if (ink) img = ImageFx.inkify(img, model.color, thr / 100.0);
            if (crop) img = ImageFx.autoCrop(img);
            // Encodes within the size and side limits before decoding back into processed.
            png = ImageUtil.pngUnder(img, Limits.STAMP_PNG_BYTES, Limits.STAMP_PNG_MAX_SIDE);
            processed = ImageIO.read(new ByteArrayInputStream(png));
            model.hasImage = true;
            // Shows the size in kilobytes of 1000 bytes: 12345 bytes reads as 12.345.
            status = L.t("Картинка готова: ") + (png.length / 1000.0) + L.t(" КБ");
            statusColor = Ui.OK;
        } catch (Exception e) {
            png = null;
            processed = null;
            model.hasImage = false;
            status = L.t("Ошибка: ") + e.getMessage();
            statusColor = Ui.ERR;
        }
    }

    /**
     * Only ink mode bakes the color into pixels, so only then is the picture rebuilt.
     */
    private void onColorChanged() {
        dirty = true;
        if (ink && original != null) rebuildImage();
    }

    @Override
    public void m_7400_(List<Path> files) {
        // Only the first dropped path is used; the screen switches to the image tab before loading
        // it.
        if (files.isEmpty()) return;
        vSource = files.get(0).toString();
        syncValues();
        tab = 1;
        m_232761_();
        startLoad(vSource);
    }

    // ---------- submit + preview ----------

    private void submit() {
        // Works on a copy with trimmed text; the preview uses the untrimmed values.
        StampModel out = model.copy();
        out.org = org.m_94155_().trim();
        out.top = top.m_94155_().trim();
        out.bottom = bottom.m_94155_().trim();
        out.center = center.m_94155_().trim();
        if (out.org.isEmpty()) {
            error(L.t("Укажите название организации."));
            return;
        }
        // The picture-only shape needs an encoded image; other shapes may be sent with a null png.
        if (out.shape == StampModel.SHAPE_IMAGE && png == null) {
            error(L.t("Для формы «Картинка» загрузите изображение."));
            return;
        }
        Net.sendToServer(new Packets.SubmitStamp(out, png));
        // Closes the screen once the packet is sent.
        f_96541_.m_91152_(null);
    }

    private StampModel previewModel() {
        // Also refreshes the v* strings from the boxes as a side effect.
        StampModel p = model.copy();
        vOrg = org.m_94155_();
        vTop = top.m_94155_();
        vBottom = bottom.m_94155_();
        vCenter = center.m_94155_();
        p.org = vOrg;
        p.top = vTop;
        p.bottom = vBottom;
        p.center = vCenter;
        p.hasImage = processed != null;
        return p;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        m_280273_(g);

        Ui.card(g, f_96547_, left, formY, formW, formH, L.t("Конструктор печати"));
        int x = left + 10, w = formW - 20, y = formY + 58;

        if (tab == 0) {
            Ui.section(g, f_96547_, L.t("Вид"), x, y, w);
            int sy = y + 30;
            if (model.kind != StampModel.KIND_VISA) {
                Ui.section(g, f_96547_, L.t("Форма"), x, sy, w);
                sy += 30;
            }
            Ui.section(g, f_96547_, model.kind == StampModel.KIND_VISA ? L.t("Цвет визы") : L.t("Цвет чернил"), x, sy, w);
            Ui.section(g, f_96547_, L.t("Надписи"), x, sy + 30, w);
        } else {
            int iy = y + 46 + 96 + 10;
            if (removeBg) {
                g.m_280056_(f_96547_, L.t("допуск ") + tol, x + w - 52
                        - f_96547_.m_92895_(L.t("допуск ") + tol) - 6, y + 46 + 6, Ui.TEXT_DIM, false);
            }
            if (ink) {
                g.m_280056_(f_96547_, L.t("порог ") + thr + "%", x + w - 52
                        - f_96547_.m_92895_(L.t("порог ") + thr + "%") - 6, y + 70 + 6, Ui.TEXT_DIM, false);
            }
            g.m_280056_(f_96547_, L.t("Можно перетащить файл прямо в окно игры."), x, iy, Ui.MUTED, false);
            if (processed != null) {
                g.m_280056_(f_96547_, L.t("Готово: ") + processed.getWidth() + "×" + processed.getHeight()
                                + " px, " + (png == null ? 0 : png.length / 1000.0) + L.t(" КБ"),
                        x, iy + 12, Ui.OK, false);
            } else if (!status.isEmpty()) {
                g.m_280056_(f_96547_, Ui.ellipsize(f_96547_, status, w), x, iy + 12, statusColor, false);
            }
        }

        // Re-renders when something changed or the texture is not ready yet, then clears dirty.
        if (dirty || !preview.ready()) {
            preview.set(StampRenderer.render(previewModel(), processed, 420, null));
            dirty = false;
        }

        int px = left + formW + 12;
        int pw = f_96543_ - px - 12;
        int ch = formH;
        Ui.card(g, f_96547_, px, formY, pw, ch, L.t("Предпросмотр оттиска"));

        // The preview area fits both card dimensions and is capped at 260: pw = 400, ch = 300
        // gives min(340, 174) = 174, so a 420×420 preview is drawn 174×174.
        int area = Math.min(pw - 60, ch - 36 - 50 - 40);
        int sw = Math.min(area, 260);
        // Keeps the preview's aspect ratio; Math.max(1, …) avoids dividing by zero before a
        // texture exists.
        int sh = sw * preview.h / Math.max(1, preview.w);
        if (sh > area) {
            sh = area;
            sw = sh * preview.w / Math.max(1, preview.h);
        }
        // The paper is 70 wider and 50 taller than the stamp, but never wider than the card
        // allows.
        int paperW = Math.min(pw - 24, sw + 70);
        int paperH = sh + 50;
        int paperX = px + (pw - paperW) / 2;
        int paperY = formY + 36;
        Ui.paperFrame(g, paperX, paperY, paperW, paperH);
        g.m_280509_(paperX, paperY, paperX + paperW, paperY + paperH, Ui.PAPER);
        g.m_280411_(preview.id(),
                paperX + (paperW - sw) / 2, paperY + (paperH - sh) / 2, sw, sh,
                0, 0, preview.w, preview.h, preview.w, preview.h);

        int ty = paperY + paperH + 14;
        for (String line : new String[]{
                L.t("Макет уходит на утверждение администрации."),
                L.t("После утверждения печать выдают игроку.")}) {
            g.m_280137_(f_96547_, line, px + pw / 2, ty, Ui.MUTED);
            ty += 11;
        }

        // Widgets are drawn after the cards so they appear on top, then the toast over everything.
        super.m_88315_(g, mx, my, pt);
        renderToast(g);
    }

    @Override
    public boolean m_7043_() {
        // Always returns false.
        return false;
    }

    @Override
    public void m_7861_() {
        // Releases the preview texture before the superclass runs its own cleanup.
        preview.close();
        super.m_7861_();
    }
}
