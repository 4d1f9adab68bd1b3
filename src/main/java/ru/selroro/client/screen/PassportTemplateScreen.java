/*
 * A visual editor for a PassportTemplate held in t. The left panel shows five tabs of widgets, and
 * the right card shows the spread or cover rendered into a PageTexture. m_7856_ works out the
 * geometry and builds only the active tab's widgets. Edit callbacks set dirty, and m_88315_
 * re-renders the preview when dirty is set, the texture is not ready, or PassportCache.version has
 * changed. Mouse handlers turn screen points into design units through scale() to select, drag and
 * resize fields (tabs below TAB_COVER) or design elements (cover and decor), sharing dragMode and
 * dragOffX/dragOffY. A custom emblem loads asynchronously, is processed by rebuildEmblem into PNG
 * bytes, reaches the preview under the id "__emblem", and is sent by submit alongside the
 * template.
 */
package ru.selroro.client.screen;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import ru.selroro.L;
import ru.selroro.client.ImageUtil;
import ru.selroro.client.PageTexture;
import ru.selroro.client.PassportCache;
import ru.selroro.client.StampCache;
import ru.selroro.client.WebImage;
import ru.selroro.client.render.DesignRenderer;
import ru.selroro.client.render.ImageFx;
import ru.selroro.client.render.PassportRenderer;
import ru.selroro.client.ui.Ui;
import ru.selroro.client.ui.UiField;
import ru.selroro.client.ui.UiScreen;
import ru.selroro.model.DesignElement;
import ru.selroro.model.Limits;
import ru.selroro.model.PassportTemplate;
import ru.selroro.net.Net;
import ru.selroro.net.Packets;

/**
 * Визуальный конструктор шаблона паспорта: поля и элементы перетаскиваются
 * прямо по предпросмотру.
 */
public final class PassportTemplateScreen extends UiScreen {

    /**
     * RGB page background palette; swatches masks the current value to 24 bits before comparing,
     * so a stored color carrying alpha still highlights its swatch.
     */
    private static final int[] BG = { 0xE9E2CC, 0xEFE6D8, 0xDCE6F0, 0xF0E0E0,
            0xE0F0E0, 0xF5F5F5, 0xD9D2E9 };
    /**
     * Accent palette; the chosen accent also becomes the default color of new decor elements in
     * newElement.
     */
    private static final int[] ACCENT = { 0x1F3A93, 0xB3261E, 0x1E6B3A, 0x5B2A86, 0x1A1A1A,
            0x8A5A00, 0x0F5C6E };
    /**
     * Cover color palette, shared by the Style tab and the cover base mode, both writing
     * t.coverColor.
     */
    private static final int[] COVER = { 0x1F3A93, 0x7A1F1F, 0x1E4D2B, 0x2B2B2B, 0x4A2A6B,
            0x0F4C5C, 0x6B4A1E };
    /**
     * Palette for elements whose ink is INK_COLOR; buildElements shows it only for non-IMAGE
     * elements.
     */
    private static final int[] INKS = { 0xFFFFFF, 0x1A1A1A, 0x1F3A93, 0xB3261E, 0x1E6B3A,
            0x8A5A00, 0x5B2A86 };

    /**
     * Template being edited; the reset button replaces the whole object, so widgets must be
     * rebuilt afterwards to stop editing the old one.
     */
    private PassportTemplate t;
    /**
     * Active tab: 0 main, 1 style, 2 fields, TAB_COVER and TAB_DECOR; m_7856_ sends every index
     * above 2 to buildDesign.
     */
    private int tab;

    /**
     * Index into t.fields of the highlighted field; every reader checks it against the list size
     * first.
     */
    private int sel = 0;
    /**
     * First visible row of the two-column field list; buildFields clamps it, so the wheel handler
     * may push it out of range.
     */
    private int fieldScroll;
    /**
     * Index into elements() for the current tab, or -1 for none; cover and decor have separate
     * lists, so it is reset when the tab changes.
     */
    private int elSel = -1;
    /** Что править в режиме обложки: 0 — основа, 1 — элементы. */
    private int coverMode = 1;
    /**
     * Tabs at or above TAB_COVER edit element lists; checks like tab >= TAB_COVER depend on the
     * decor tab coming after it.
     */
    private static final int TAB_COVER = 3;
    private static final int TAB_DECOR = 4;

    // Подписи и значения степперов, рисуемые поверх панели
    private final List<Object[]> labels = new ArrayList<>();
    /**
     * Top of the element picker row, or -1 when the current tab has none, so m_88315_ draws the
     * picker only after buildElements set it.
     */
    private int pickerY = -1;

    // Эмблема
    private BufferedImage emblemOriginal;
    /**
     * Processed emblem decoded back from emblemPng, so the preview shows exactly the bytes that
     * submit sends.
     */
    private BufferedImage emblemImg;
    /**
     * PNG bytes sent with the template; null when there is no emblem or processing failed.
     */
    private byte[] emblemPng;
    /**
     * Whether rebuildEmblem cuts the background; it can be switched on automatically by
     * startEmblem.
     */
    private boolean emblemRemoveBg;
    /**
     * Source typed in the field or taken from a dropped file path.
     */
    private String emblemSrc = "";
    /**
     * Blocks a second load while one is pending; cleared on both the success and the failure path.
     */
    private boolean loading;

    // Предпросмотр
    private final PageTexture preview = new PageTexture();
    /**
     * Set by every edit; m_88315_ re-renders the preview on the next frame and clears it.
     */
    private boolean dirty = true;
    /**
     * PassportCache.version at the last render; a different value forces a re-render so images
     * that arrived later show up.
     */
    private int lastCacheVersion = -1;
    /**
     * Set on mouse press, read by m_7979_ and cleared on release.
     */
    private int dragMode; // 0-нет 1-двигать 2-размер
    /**
     * Grab point inside the dragged object in design units, so a move keeps the object under the
     * cursor instead of jumping its corner to it.
     */
    private double dragOffX, dragOffY;
    /**
     * Fixed panel margins; width and height are computed in m_7856_.
     */
    private int formX = 12, formY = 12, formW, formH;
    /**
     * Screen rectangle of the preview image; every mouse mapping divides by scale(), which is
     * prevW over the canvas width.
     */
    private int prevX, prevY, prevW, prevH;
    // Предпросмотр занимает правую часть, управление — узкую левую.
    private int cardX, cardW;

    /**
     * Image resolver for rendering: "__emblem" returns the local, not yet uploaded emblem, every
     * other id goes to PassportCache.
     */
    private final PassportRenderer.Assets assets = id ->
            "__emblem".equals(id) ? emblemImg : PassportCache.INSTANCE.image(id);

    /** Бланк со стандартными полями. */
    public PassportTemplateScreen() {
        // Delegates with an empty preset name; the other constructor uses
        // PassportTemplate.sample() whenever preset returns null.
        this("");
    }

    /** Открыть с пресетом за основу. */
    public PassportTemplateScreen(String preset) {
        super(Component.m_237113_(L.t("Шаблон паспорта")));
        PassportTemplate base = PassportTemplate.preset(preset);
        // Falls back to the sample template when no preset matches.
        this.t = base != null ? base : PassportTemplate.sample();
        // No local emblem image exists yet, so the emblem id stays empty until rebuildEmblem sets
        // "__emblem".
        this.t.emblem = "";
        // Runs after the fallback, so the sample template is translated as well.
        localize(this.t);
    }

    /** Перевести те части пресета, что остаются зашитыми в шаблоне. */
    private static void localize(PassportTemplate t) {
        // Each stored text goes through L.t; fields not listed here stay as the preset wrote them.
        t.name = L.t(t.name);
        t.org = L.t(t.org);
        t.title = L.t(t.title);
        t.subtitle = L.t(t.subtitle);
        t.coverTitle = L.t(t.coverTitle);
        t.visaTitle = L.t(t.visaTitle);

        // Cover text is translated line by line and rejoined with newlines, so "A\nB" becomes
        // L.t("A") + "\n" + L.t("B").
        StringBuilder sb = new StringBuilder();
        for (String line : t.coverText.split("\n")) {
            sb.append(sb.length() == 0 ? "" : "\n").append(L.t(line));
        }
        t.coverText = sb.toString();

        // Field labels are translated too; keys are left alone.
        for (PassportTemplate.Field f : t.fields) {
            f.label = L.t(f.label);
        }
    }

    /** Открыть экран на заданной вкладке. */
    public PassportTemplateScreen startTab(int tab) {
        // Meant to be chained right after construction; it sets the tab before widgets are built
        // and fills an empty cover with defaultCover() so the cover tab has something to edit.
        this.tab = tab;
        if (tab == TAB_COVER && t.cover.isEmpty()) {
            t.cover.addAll(t.defaultCover());
        }
        return this;
    }

    // ---- структура ----

    @Override
    protected void m_7856_() {
        // Builders append to labels and set pickerY and stepperY, so these are reset on every
        // build to keep another tab's captions from being drawn.
        labels.clear();
        pickerY = -1;
        stepperY = -1;
        // Управление компактной полосой — предпросмотр получает всё остальное.
        formW = Math.max(240, Math.min(320, f_96543_ * 2 / 5));
        formH = f_96544_ - 24;
        // Panel width is two fifths of f_96543_, clamped to 240..320: with f_96543_ = 900 it is
        // 320, so cardX = 342 and cardW = 900 - 342 - 12 = 546.
        cardX = formX + formW + 10;
        cardW = f_96543_ - cardX - 12;

        // Предпросмотр вписывается в карточку с сохранением пропорций.
        int maxH = formH - 26 - 40;
        // Fits the canvas to the card width; for the 300×420 cover and cardW 546, prevW = 526 and
        // prevH = 420·526/300 = 736.
        prevW = cardW - 20;
        prevH = (designH() * prevW) / designW();
        // If that is too tall, height is capped and width recomputed: with maxH 410, prevW =
        // 410·300/420 = 292, and prevX = 342 + (546 - 292)/2 = 469.
        if (prevH > maxH) { prevH = maxH; prevW = (prevH * designW()) / designH(); }
        prevX = cardX + (cardW - prevW) / 2;
        // Leaves 28 px for the card title above the image.
        prevY = formY + 28;

        // Inner panel column; the builders receive x and w from here.
        int x = formX + 10, w = formW - 20, y = formY + 28;

        // Ширина вкладки по тексту, остаток ширины делится между ними.
        String[] names = { L.t("Основное"), L.t("Стиль"), L.t("Поля ") + t.fields.size(),
                L.t("Обложка"), L.t("Декор") };
        // Each tab button starts at its text width plus 8 px.
        int[] tw = new int[names.length];
        int sum = 0;
        for (int i = 0; i < names.length; i++) sum += tw[i] = f_96547_.m_92895_(names[i]) + 8;
        // Spare width after the texts and 3 px gaps is shared out evenly, one share per tab.
        int extra = w - sum - 3 * (names.length - 1);
        int bx = x;
        for (int i = 0; i < names.length; i++) {
            // The last tab takes whatever remains up to x + w, so the row ends exactly at the
            // panel edge despite integer division.
            int bw = tw[i] + (i == names.length - 1 ? x + w - bx - tw[i] : extra / names.length);
            final int k = i;
            // k is copied per iteration because the lambda needs an effectively final value.
            button(names[i], bx, y, bw, 18, () -> setTab(k)).selected(tab == i);
            bx += bw + 3;
        }
        // Widget builders start 30 px below the tab row; m_88315_ assumes the same offset (formY +
        // 58).
        y += 30;

        // The default branch covers both TAB_COVER and TAB_DECOR; buildDesign tells them apart.
        switch (tab) {
            case 0 -> buildMain(x, y, w);
            case 1 -> buildLook(x, y, w);
            case 2 -> buildFields(x, y, w);
            default -> buildDesign(x, y, w);
        }

        // Bottom row: two quarter-width buttons, and submit takes the rest, w - 2q - 6.
        int by = formY + formH - 30;
        int q = (w - 6) / 4;
        button(L.t("Сбросить"), x, by, q, () -> {
            // Reset keeps the loaded emblem visible by restoring "__emblem" while an image exists,
            // clears both selections, and refills the cover if that tab is open.
            t = PassportTemplate.sample();
            localize(t);
            t.emblem = emblemImg != null ? "__emblem" : "";
            sel = 0;
            elSel = -1;
            if (tab == TAB_COVER) t.cover.addAll(t.defaultCover());
            dirty = true;
            m_232761_();
        }).ghost();
        button(L.t("Закрыть"), x + q + 3, by, q, this::m_7379_).ghost();
        // Submit runs the checks in submit; the screen stays open if they fail.
        button(L.t("Отправить шаблон"), x + 2 * q + 6, by, w - 2 * q - 6, this::submit).primary();
    }

    /** Размеры холста: обложка или разворот. */
    private boolean coverCanvas() { return tab == TAB_COVER; }

    /**
     * Cover canvas is 300×420 design units; these sizes also bound dragging and size the preview.
     */
    private int designW() { return coverCanvas() ? 300 : PassportTemplate.W; }

    private int designH() { return coverCanvas() ? 420 : PassportTemplate.H; }

    private List<DesignElement> elements() {
        // Below TAB_COVER this still returns the decor list, so callers check the tab first.
        return tab == TAB_COVER ? t.cover : t.decor;
    }

    private void setTab(int n) {
        if (n != tab) elSel = -1; // у каждой вкладки своя коллекция и свой индекс
        tab = n;
        // An empty cover is filled with defaults whenever the cover tab is opened.
        if (n == TAB_COVER && t.cover.isEmpty()) t.cover.addAll(t.defaultCover());
        dirty = true;
        m_232761_();
    }

    /**
     * Places the field 10 px below y to leave room for its label, and wraps the setter so every
     * keystroke marks the preview dirty.
     */
    private UiField edit(int x, int y, int w, String label, String hint, String value, int max,
                         Consumer<String> set) {
        UiField f = field(x, y + 10, w, hint, value, max, s -> {
            set.accept(s);
            dirty = true;
        });
        f.label(label);
        return f;
    }

    /**
     * Top of the visa/years stepper row on the main tab, or -1; its captions and values are drawn
     * by m_88315_ rather than as widgets.
     */
    private int stepperY = -1;

    /**
     * Rows are 32 px apart: a 10 px label band plus the field.
     */
    private void buildMain(int x, int y, int w) {
        edit(x, y, w, L.t("Название шаблона"), L.t("для списков и выдачи"), t.name, 60, s -> t.name = s);
        y += 32;
        edit(x, y, w, L.t("Подзаголовок разворота"), L.t("например, ПАСПОРТ · PASSPORT"), t.org, 80, s -> t.org = s);
        y += 32;
        edit(x, y, w, L.t("Заголовок разворота"), L.t("например, РЕСПУБЛИКА НОВОГРАД"), t.title, 60, s -> t.title = s);
        y += 32;

        int half = (w - 6) / 2;
        edit(x, y, half, L.t("Серия номера"), L.t("например RP"), t.serialPrefix, 8, s -> t.serialPrefix = s);
        edit(x + half + 6, y, w - half - 6, L.t("Печать при выдаче"), L.t("ID, необязательно"), t.autoStampId,
                24, s -> t.autoStampId = s.trim().toUpperCase(Locale.ROOT));
        y += 32;

        edit(x, y, half, L.t("Надпись на обложке"), L.t("ПАСПОРТ"), t.coverTitle, 40, s -> t.coverTitle = s);
        // The field is single-line, so newlines are shown as '|' and turned back into '\n' on
        // every edit.
        edit(x + half + 6, y, w - half - 6, L.t("Страна на обложке"), L.t("| — новая строка"),
                t.coverText.replace('\n', '|'), 120, s -> t.coverText = s.replace('|', '\n'));
        y += 32;

        edit(x, y, half, L.t("Цвета флага (медальон)"), "h:FFFFFF,1F3A93,B3261E", t.flag, 80,
                s -> t.flag = s.trim());
        edit(x + half + 6, y, w - half - 6, L.t("Заголовок визовых страниц"), L.t("ВИЗЫ · VISAS"), t.visaTitle, 40,
                s -> t.visaTitle = s);
        y += 32;

        // Minus buttons sit at the left of each half and plus buttons 52 px to the right; m_88315_
        // centres the value at x + 35 between them.
        stepperY = y;
        button("−", x, y + 10, 18, 18, () -> step(-1, 0));
        button("+", x + 52, y + 10, 18, 18, () -> step(1, 0));
        button("−", x + half + 6, y + 10, 18, 18, () -> step(0, -1));
        button("+", x + half + 6 + 52, y + 10, 18, 18, () -> step(0, 1));
    }

    /**
     * Each button passes zero for the other value, so only one changes, but both are re-clamped:
     * spreads to 0..MAX_VISA_SPREADS, years to 1..30.
     */
    private void step(int spreads, int years) {
        t.visaSpreads = Math.max(0, Math.min(PassportTemplate.MAX_VISA_SPREADS, t.visaSpreads + spreads));
        t.validYears = Math.max(1, Math.min(30, t.validYears + years));
        dirty = true;
    }

    /**
     * One row of 18 px color buttons at most 26 px wide with 3 px gaps; for w = 280 and seven
     * colors, (280 - 18)/7 = 37, capped to 26.
     */
    private void swatches(int x, int y, int w, int[] palette, int current, Consumer<Integer> set) {
        int n = palette.length;
        int sw = Math.min(26, (w - (n - 1) * 3) / n);
        for (int i = 0; i < n; i++) {
            int c = palette[i];
            button("", x + i * (sw + 3), y, sw, 18, () -> {
                set.accept(c);
                dirty = true;
                m_232761_();
            }).swatch(c).selected((current & 0xFFFFFF) == c);
        }
    }

    /**
     * The five rows must keep the order of the caption array in m_88315_, which draws captions at
     * y + i·32 from the same start.
     */
    private void buildLook(int x, int y, int w) {
        swatches(x, y + 10, w, BG, t.bg, c -> t.bg = c);
        y += 32;
        swatches(x, y + 10, w, ACCENT, t.accent, c -> t.accent = c);
        y += 32;
        swatches(x, y + 10, w, COVER, t.coverColor, c -> t.coverColor = c);
        y += 32;

        // Pattern buttons are a quarter of the width each, laid out in one row.
        int pw = (w - 9) / 4;
        for (int i = 0; i < PassportTemplate.PATTERNS.length; i++) {
            final int k = i;
            button(L.t(PassportTemplate.PATTERNS[i]), x + i * (pw + 3), y + 10, pw, 18, () -> {
                t.pattern = k;
                dirty = true;
                m_232761_();
            }).selected(t.pattern == i);
        }
        y += 32;

        // Emblem buttons split the width evenly.
        int en = PassportTemplate.EMBLEM_NAMES.length;
        int ew = (w - (en - 1) * 3) / en;
        for (int i = 0; i < en; i++) {
            final int k = i;
            // Index 0 is shown as "none"; the other names drop the localized coat-of-arms prefix
            // to fit the narrow buttons.
            String name = i == 0 ? L.t("Нет") : L.t(PassportTemplate.EMBLEM_NAMES[i]).replace(L.t("Герб "), "");
            button(name, x + i * (ew + 3), y + 10, ew, 18, () -> {
                t.emblemCode = k;
                dirty = true;
                m_232761_();
            }).selected(t.emblemCode == i);
        }
        y += 32;

        // --- эмблема ---
        UiField src = field(x, y + 10, w - 80, L.t("Ссылка или файл"), emblemSrc, 500, s -> emblemSrc = s);
        src.label(L.t("Эмблема или герб (своя картинка)"));
        // Loads from emblemSrc, which the field callback keeps up to date.
        button(L.t("Загрузить"), x + w - 76, y + 9, 76, () -> startEmblem(emblemSrc)).primary();
        y += 34;

        int half = (w - 6) / 2;
        // Toggling re-runs the whole pipeline from the kept original, so switching removal off
        // restores the background.
        button(L.t("Убрать фон"), x, y, half, () -> {
            emblemRemoveBg = !emblemRemoveBg;
            rebuildEmblem();
            m_232761_();
        }).selected(emblemRemoveBg).enabled(emblemOriginal != null);
        // With the original gone, rebuildEmblem clears the bytes, image and template id.
        button(L.t("Убрать эмблему"), x + half + 6, y, w - half - 6, () -> {
            emblemOriginal = null;
            rebuildEmblem();
            m_232761_();
        }).danger().enabled(emblemOriginal != null);
    }

    /**
     * Visible rows of the field list; also used to keep a selection in view and to decide when to
     * show the wheel hint.
     */
    private int fieldsListRows() { return 4; }

    private void buildFields(int x, int y, int w) {
        // Список — плитками в два столбца, иначе из-за него под кнопками не хватало бы места.
        int cols = 2;
        int rows = fieldsListRows();
        // Two tiles per row with a 4 px gap.
        int cw = (w - 4) / cols;
        int total = t.fields.size();
        // Scroll limit is the tile rows minus the visible rows: 11 fields make (11 + 1)/2 = 6
        // rows, so maxScroll = 2.
        int maxScroll = Math.max(0, (total + cols - 1) / cols - rows);
        fieldScroll = Math.max(0, Math.min(fieldScroll, maxScroll));
        // With fieldScroll 2 and 11 fields, tiles 4 to 10 are shown.
        int from = fieldScroll * cols, to = Math.min(total, (fieldScroll + rows) * cols);
        for (int i = from; i < to; i++) {
            PassportTemplate.Field f = t.fields.get(i);
            final int idx = i;
            // Row on screen, relative to the first visible row.
            int r = i / cols - fieldScroll;
            // An empty label falls back to the key, so the tile is never blank.
            String name = f.label.isEmpty() ? f.key : f.label;
            button(name, x + (i % cols) * (cw + 4), y + r * 20, cw, 18, () -> {
                sel = idx;
                m_232761_();
            }).selected(i == sel);
        }
        y += rows * 20 + 4;

        int half = (w - 6) / 2;
        button(L.t("+ Добавить поле"), x, y, half, () -> {
            PassportTemplate.Field f = new PassportTemplate.Field();
            f.key = "field" + (t.fields.size() + 1);
            f.label = L.t("Новое поле");
            // New fields start at x 338, and y steps 40 per existing field modulo 6 so consecutive
            // additions do not stack exactly; with 7 fields, y = 140.
            f.x = 338;
            f.y = 100 + (t.fields.size() % 6) * 40;
            f.w = 220;
            f.h = 36;
            t.fields.add(f);
            sel = t.fields.size() - 1;
            // Scrolls so the new tile's row is the last visible one: sel 10 is in row 5, giving
            // fieldScroll 5 - 4 + 1 = 2.
            fieldScroll = Math.max(0, sel / 2 - fieldsListRows() + 1);
            dirty = true;
            m_232761_();
        }).enabled(t.fields.size() < PassportTemplate.MAX_FIELDS);
        button(L.t("Удалить поле"), x + half + 6, y, w - half - 6, () -> {
            if (sel >= 0 && sel < t.fields.size()) t.fields.remove(sel);
            // After deleting the last field, sel becomes 0 on an empty list; the size checks
            // elsewhere then treat it as no selection.
            sel = Math.max(0, Math.min(sel, t.fields.size() - 1));
            dirty = true;
            m_232761_();
        }).danger().enabled(!t.fields.isEmpty());
        y += 28;

        if (sel >= 0 && sel < t.fields.size()) {
            PassportTemplate.Field f = t.fields.get(sel);
            // The label field takes three fifths of the row and the key the rest.
            int nw = (w - 6) * 3 / 5;
            edit(x, y, nw, L.t("Название поля"), L.t("подпись на развороте"), f.label, 40, s -> f.label = s);
            edit(x + nw + 6, y, w - nw - 6, L.t("Ключ"), L.t("латиница"), f.key, Limits.PASSPORT_KEY,
                    s -> f.key = s.replaceAll("[^a-zA-Z0-9_]", ""));
            y += 32;

            for (int i = 0; i < PassportTemplate.FIELD_TYPES.length; i++) {
                final int k = i;
                // Type buttons fill rows of four; the 44 px advance below leaves room for two
                // rows.
                int col = i % 4, row = i / 4;
                int bw = (w - 9) / 4;
                // Two long type names are swapped for short ones to fit a quarter-width button.
                button(L.t(PassportTemplate.FIELD_TYPES[i]).replace(L.t("Срок действия"), L.t("Срок"))
                        .replace(L.t("Дата выдачи"), L.t("Выдан")),
                        x + col * (bw + 3), y + row * 20, bw, 18, () -> {
                            f.type = k;
                            // Switching a narrow field to a photo enlarges it to 130×170 so the
                            // photo area is usable.
                            if (k == PassportTemplate.FIELD_PHOTO && f.w < 80) {
                                f.w = 130;
                                f.h = 170;
                            }
                            dirty = true;
                            m_232761_();
                        }).selected(f.type == i);
            }
            y += 44;

            int q = (w - 9) / 4;
            button(L.t("Шрифт −"), x, y, q, () -> {
                // Font size stays within 8..40; no rebuild is needed since no button shows the
                // size.
                f.size = Math.max(8, f.size - 1);
                dirty = true;
            });
            button(L.t("Шрифт +"), x + q + 3, y, q, () -> {
                f.size = Math.min(40, f.size + 1);
                dirty = true;
            });
            button(L.t("Жирный"), x + 2 * (q + 3), y, q, () -> {
                f.bold = !f.bold;
                dirty = true;
                m_232761_();
            }).selected(f.bold);
            button(L.t("Обязат."), x + 3 * (q + 3), y, w - 3 * (q + 3), () -> {
                f.required = !f.required;
                m_232761_();
            }).selected(f.required);
        }
    }

    // ---- вкладки «Обложка» и «Декор» ----

    private void dirtyRebuild() {
        // Used where a change affects both the preview and the widgets' selected or enabled state.
        dirty = true;
        m_232761_();
    }

    private void label(String text, int x, int y) {
        // A label entry is {text, x, y, null}; stepper values are {null, x, y, supplier}, and
        // m_88315_ tells them apart by the first slot.
        labels.add(new Object[] { text, x, y, null });
    }

    /** Степпер с подписью; значение по центру берётся свежим каждый кадр. */
    private void stepper(int x, int y, int w, String label, Supplier<String> value,
                         IntConsumer delta) {
        // The value is read from the supplier every frame, so the buttons only need to mark the
        // preview dirty instead of rebuilding.
        label(label, x + 1, y);
        button("−", x, y + 10, 18, 18, () -> {
            delta.accept(-1);
            dirty = true;
        });
        button("+", x + w - 18, y + 10, 18, 18, () -> {
            delta.accept(1);
            dirty = true;
        });
        labels.add(new Object[] { null, x + w / 2, y + 15, value });
    }

    private void buildDesign(int x, int y, int w) {
        int half = (w - 6) / 2;
        if (tab == TAB_COVER) {
            // Base mode shows cover color, texture and frame; element mode shows the element
            // editor.
            button(L.t("Основа обложки"), x, y, half, 18, () -> {
                coverMode = 0;
                m_232761_();
            }).selected(coverMode == 0);
            button(L.t("Элементы  ") + t.cover.size(), x + half + 6, y, w - half - 6, 18, () -> {
                coverMode = 1;
                m_232761_();
            }).selected(coverMode == 1);
            y += 26;
            // Base mode stops here, so the element editor and picker are not built.
            if (coverMode == 0) {
                buildCoverBase(x, y, w);
                return;
            }
        } else {
            // Переключатель стандартной шапки разворота.
            button(t.hideHeader ? L.t("Стандартная шапка: скрыта") : L.t("Стандартная шапка: показана"),
                    x, y, w, 18, () -> {
                        // Flips whether the standard spread header is hidden; the button label is
                        // chosen when widgets are built, hence the rebuild.
                        t.hideHeader = !t.hideHeader;
                        dirtyRebuild();
                    }).selected(!t.hideHeader);
            y += 26;
        }
        buildElements(x, y, w);
    }

    private void buildCoverBase(int x, int y, int w) {
        // Captions go through label() because these rows have no caption array in m_88315_.
        label(L.t("Цвет обложки"), x + 1, y);
        swatches(x, y + 10, w, COVER, t.coverColor, c -> t.coverColor = c);
        y += 32;

        label(L.t("Фактура"), x + 1, y);
        // Texture buttons share the width equally with 3 px gaps.
        int n = PassportTemplate.TEXTURES.length, bw = (w - 3 * (n - 1)) / n;
        for (int i = 0; i < n; i++) {
            final int k = i;
            button(L.t(PassportTemplate.TEXTURES[i]), x + i * (bw + 3), y + 10, bw, 18,
                    () -> { t.coverTexture = k; dirtyRebuild(); }).selected(t.coverTexture == i);
        }
        y += 32;

        label(L.t("Золотая рамка"), x + 1, y);
        n = PassportTemplate.FRAMES.length;
        bw = (w - 3 * (n - 1)) / n;
        for (int i = 0; i < n; i++) {
            final int k = i;
            button(L.t(PassportTemplate.FRAMES[i]), x + i * (bw + 3), y + 10, bw, 18,
                    () -> { t.coverFrame = k; dirtyRebuild(); }).selected(t.coverFrame == i);
        }
        // Extra 4 px separates the actions from the style rows.
        y += 36;

        // Rebuilds the cover from the template's texts and emblem; the selection is cleared
        // because old indices no longer refer to the same elements.
        button(L.t("Собрать заново из надписей"), x, y, w, () -> {
            t.cover.clear();
            t.cover.addAll(t.defaultCover());
            elSel = -1;
            ok(L.t("Обложка собрана из надписей и эмблемы."));
            dirtyRebuild();
        });
        y += 24;
        button(L.t("Убрать все элементы"), x, y, w, () -> {
            t.cover.clear();
            elSel = -1;
            dirtyRebuild();
        }).danger().enabled(!t.cover.isEmpty());
    }

    /**
     * Default geometry is in the current canvas's design units: cover elements fit the 300-wide
     * cover (a band spans 0..300), decor elements start around x 328 and later on the spread.
     */
    private DesignElement newElement(int type) {
        boolean cov = tab == TAB_COVER;
        DesignElement e;
        if (cov) {
            e = switch (type) {
                case DesignElement.TEXT -> DesignElement.text(L.t("НАДПИСЬ"), 40, 200, 220, 24, 14, 14);
                case DesignElement.LINE -> new DesignElement(type, 110, 240, 80, 1);
                case DesignElement.FRAME -> new DesignElement(type, 34, 34, 232, 352);
                case DesignElement.BAND -> new DesignElement(type, 0, 196, 300, 28);
                default -> new DesignElement(type, 100, 150, 100, 100);
            };
            // Cover elements default to gold ink, except a band, which is color ink with color 0
            // at alpha 30.
            e.ink = DesignElement.INK_GOLD;
            if (type == DesignElement.BAND) {
                e.ink = DesignElement.INK_COLOR;
                e.color = 0;
                e.alpha = 30;
            }
        } else {
            e = switch (type) {
                case DesignElement.TEXT -> DesignElement.text(L.t("НАДПИСЬ"), 360, 200, 240, 24, 14, 10);
                case DesignElement.LINE -> new DesignElement(type, 340, 100, 278, 1);
                case DesignElement.FRAME -> new DesignElement(type, 336, 22, 286, 416);
                case DesignElement.BAND -> new DesignElement(type, 328, 62, 302, 22);
                default -> new DesignElement(type, 400, 150, 150, 150);
            };
            e.ink = DesignElement.INK_COLOR;
            // Decor defaults to the accent color; images and medallions get alpha 22 and bands 18
            // so they sit faintly behind content.
            e.color = t.accent & 0xFFFFFF;
            if (type == DesignElement.IMAGE || type == DesignElement.MEDALLION) e.alpha = 22;
            if (type == DesignElement.BAND) e.alpha = 18;
        }
        // Frames on either canvas start with size 8.
        if (type == DesignElement.FRAME) e.size = 8;
        return e;
    }

    private void buildElements(int x, int y, int w) {
        List<DesignElement> els = elements();
        // Clamps a selection left past the end of a shrunken list; an empty list gives -1.
        if (elSel >= els.size()) elSel = els.size() - 1;

        // Выбор элемента стрелками; строка между ними рисуется в m_88315_.
        button("◀", x, y, 18, 18, () -> {
            // Wraps around: with 3 elements, from 0 it goes to 2, and from -1 it goes to (-1 - 1 +
            // 3) % 3 = 1.
            if (!els.isEmpty()) elSel = (elSel - 1 + els.size()) % els.size();
            m_232761_();
        }).enabled(els.size() > 1);
        button("▶", x + w - 18, y, 18, 18, () -> {
            // From -1 this selects index 0.
            if (!els.isEmpty()) elSel = (elSel + 1) % els.size();
            m_232761_();
        }).enabled(els.size() > 1);
        // Records the picker row so m_88315_ can draw the selected element's label between the
        // arrows.
        pickerY = y;
        y += 24;

        // Add buttons go three per row; the third column absorbs the rounding remainder, and the
        // 46 px advance fits two rows.
        int bw = (w - 6) / 3;
        for (int i = 0; i < DesignElement.TYPE_NAMES.length; i++) {
            final int k = i;
            int col = i % 3, row = i / 3;
            button("+ " + L.t(DesignElement.TYPE_NAMES[i]), x + col * (bw + 3), y + row * 20,
                    col == 2 ? w - 2 * (bw + 3) : bw, 18, () -> {
                        // The new element is appended and selected so it can be edited at once.
                        els.add(newElement(k));
                        elSel = els.size() - 1;
                        dirtyRebuild();
                    }).enabled(els.size() < PassportTemplate.MAX_ELEMENTS);
        }
        y += 46;

        // Without a valid selection only a hint is shown and the editor rows are skipped.
        if (elSel < 0 || elSel >= els.size()) {
            label(els.isEmpty() ? L.t("Добавьте элемент кнопками выше.")
                    : L.t("Выберите элемент стрелками или щелчком"), x + 1, y);
            if (!els.isEmpty()) label(L.t("по предпросмотру."), x + 1, y + 11);
            return;
        }
        DesignElement e = els.get(elSel);

        if (e.type == DesignElement.TEXT) {
            // Text is edited as one string; the label says '|' starts a new line.
            edit(x, y, w, L.t("Текст  (| — новая строка)"), L.t("текст"), e.text, DesignElement.MAX_TEXT, s -> e.text = s);
            y += 32;
            int sw = 58;
            // Size stays within 5..60; spacing moves in steps of 2 within 0..40.
            stepper(x, y, sw, L.t("Размер"), () -> String.valueOf(e.size),
                    d -> e.size = Math.max(5, Math.min(60, e.size + d)));
            stepper(x + sw + 6, y, sw, L.t("Разрядка"), () -> String.valueOf(e.spacing),
                    d -> e.spacing = Math.max(0, Math.min(40, e.spacing + 2 * d)));

            // Alignment buttons set index 0, 1 or 2 to the right of the two steppers.
            int ax = x + 2 * (sw + 6);
            label(L.t("Выравнивание"), ax + 1, y);
            String[] al = { L.t("Л"), L.t("Ц"), L.t("П") };
            for (int i = 0; i < 3; i++) {
                final int k = i;
                button(al[i], ax + i * 20, y + 10, 18, 18, () -> {
                    e.align = k;
                    dirtyRebuild();
                }).selected(e.align == i);
            }
            button(L.t("Ж"), x + w - 18, y + 10, 18, 18, () -> {
                e.bold = !e.bold;
                dirtyRebuild();
            }).selected(e.bold);
            y += 32;
        } else if (e.type == DesignElement.FRAME) {
            // Frames reuse size as their thickness, with the same 5..60 range as text size.
            stepper(x, y, 70, L.t("Толщина"), () -> String.valueOf(e.size),
                    d -> e.size = Math.max(5, Math.min(60, e.size + d)));
            y += 32;
        }

        label(L.t("Нанесение"), x + 1, y);
        int n = DesignElement.INK_NAMES.length;
        int iw = (w - 3 * (n - 1)) / n;
        for (int i = 0; i < n; i++) {
            final int k = i;
            // For images, ink 0 is labelled as the original picture.
            String name = i == 0 && e.type == DesignElement.IMAGE
                    ? L.t("Оригинал") : L.t(DesignElement.INK_NAMES[i]);
            // The last ink button takes the remaining width so the row ends at x + w.
            button(name, x + i * (iw + 3), y + 10, i == n - 1 ? w - (n - 1) * (iw + 3) : iw, 18,
                    () -> { e.ink = k; dirtyRebuild(); }).selected(e.ink == i);
        }
        y += 32;

        int aw = 72;
        // Color swatches appear only for color ink on non-image elements; the density stepper is
        // always shown, moving alpha by 10 within 10..100.
        if (e.ink == DesignElement.INK_COLOR && e.type != DesignElement.IMAGE) {
            label(L.t("Цвет"), x + 1, y);
            swatches(x, y + 10, w - aw - 8, INKS, e.color, c -> e.color = c);
        }
        stepper(x + w - aw, y, aw, L.t("Плотность"), () -> e.alpha + "%",
                d -> e.alpha = Math.max(10, Math.min(100, e.alpha + 10 * d)));
        y += 32;

        int q = (w - 9) / 4;
        // Moves the element one index toward the end of the list by removal and reinsertion; the
        // selection follows it.
        button(L.t("Выше"), x, y, q, 18, () -> {
            if (elSel < els.size() - 1) {
                els.add(elSel + 1, els.remove(elSel));
                elSel++;
            }
            dirtyRebuild();
        }).enabled(elSel < els.size() - 1);
        button(L.t("Ниже"), x + q + 3, y, q, 18, () -> {
            if (elSel > 0) {
                // Moves it one index toward the start.
                els.add(elSel - 1, els.remove(elSel));
                elSel--;
            }
            dirtyRebuild();
        }).enabled(elSel > 0);
        button(L.t("Копия"), x + 2 * (q + 3), y, q, 18, () -> {
            // The copy is offset by 8 design units so it is visible next to the original, then
            // appended and selected.
            DesignElement c = e.copy();
            c.x += 8;
            c.y += 8;
            els.add(c);
            elSel = els.size() - 1;
            dirtyRebuild();
        }).enabled(els.size() < PassportTemplate.MAX_ELEMENTS);
        button(L.t("Удалить"), x + 3 * (q + 3), y, w - 3 * (q + 3), 18, () -> {
            // After deleting, the selection moves to the new last index when needed; deleting the
            // only element leaves -1.
            els.remove(elSel);
            elSel = Math.min(elSel, els.size() - 1);
            dirtyRebuild();
        }).danger();
    }

    // ---- эмблема ----

    private void startEmblem(String input) {
        // Loading state is shown through info, and the result is applied through f_96541_.execute
        // on both paths.
        if (loading) return;
        loading = true;
        info(L.t("Загрузка эмблемы…"));
        WebImage.load(input).thenAccept(img -> f_96541_.execute(() -> {
            loading = false;
            // Храним оригинал, фон вырезается заново, а не по уже порезанной картинке.
            emblemOriginal = ImageFx.fit(img, 512, 512);
            // An opaque top-left pixel (alpha above 200) turns background removal on
            // automatically.
            if (!emblemRemoveBg && (emblemOriginal.getRGB(0, 0) >>> 24) > 200) {
                // Сплошной фон сам в прозрачность не превратится.
                emblemRemoveBg = true;
            }
            rebuildEmblem();
            // Only the style tab has buttons whose enabled state depends on the loaded image.
            if (tab == 1) m_232761_();
        })).exceptionally(ex -> {
            f_96541_.execute(() -> {
                loading = false;
                error(L.t("Ошибка: ") + WebImage.reason(ex));
            });
            return null;
        });
    }

    /** Вырезать фон, обрезать поля и уложить в лимит размера. */
    private void rebuildEmblem() {
        // Runs for every change to the original or to the removal toggle.
        dirty = true;
        if (emblemOriginal == null) {
            emblemImg = null;
            emblemPng = null;
            t.emblem = "";
            return;
        }
        try {
            // Works on an ARGB copy, optionally removes the background with tolerance 40, trims
            // empty margins, then encodes under Limits.EMBLEM_BYTES.
            BufferedImage img = ImageFx.toArgb(emblemOriginal);
            if (emblemRemoveBg) img = ImageFx.removeBackground(img, 40);
            img = ImageFx.autoCrop(img);
            emblemPng = ImageUtil.pngUnder(img, Limits.EMBLEM_BYTES, 200);
            // The PNG is decoded back so the preview uses the same pixels that will be sent.
            emblemImg = ImageIO.read(new ByteArrayInputStream(emblemPng));
            t.emblem = "__emblem";
            // Size is reported in kilobytes of 1000 bytes.
            ok(L.t("Эмблема готова: ") + (emblemPng.length / 1000.0) + L.t(" КБ"));
        } catch (Exception e) {
            // On any failure the emblem is dropped entirely, leaving no half-processed state.
            emblemPng = null;
            emblemImg = null;
            t.emblem = "";
            error(L.t("Ошибка: ") + e.getMessage());
        }
    }

    @Override
    public void m_7400_(List<Path> files) {
        // Only the first dropped path is used, and the style tab is opened so the emblem controls
        // are visible.
        if (files.isEmpty()) return;
        emblemSrc = files.get(0).toString();
        tab = 1;
        startEmblem(emblemSrc);
        m_232761_();
    }

    // ---- отправка ----

    private void submit() {
        // Works on a copy; its emblem id is cleared because the image travels separately as
        // emblemPng, which may be null.
        PassportTemplate out = t.copy();
        out.emblem = "";
        out.name = out.name.trim();
        // The trimmed name must not be empty and at least one field must exist, or an error is
        // shown and nothing is sent.
        if (out.name.isEmpty()) {
            error(L.t("Укажите название шаблона."));
            return;
        }
        if (out.fields.isEmpty()) {
            error(L.t("Добавьте хотя бы одно поле."));
            return;
        }
        // sanitize runs on the copy only, so the edited template keeps its raw values.
        out.sanitize();
        Net.sendToServer(new Packets.SubmitTemplate(out, emblemPng));
        f_96541_.m_91152_(null);
    }

    // ---- геометрия предпросмотра ----

    /** Масштаб предпросмотра; холст зависит от вкладки. */
    private double scale() { return (double) prevW / designW(); }

    // ---- рисование ----

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        m_280273_(g);

        // Панель управления слева.
        Ui.card(g, f_96547_, formX, formY, formW, formH, L.t("Шаблон паспорта"));
        // This y matches the start the builders received, formY + 28 + 30.
        int x = formX + 10, w = formW - 20, y = formY + 58;

        if (tab == 0 && stepperY >= 0) {
            int half = (w - 6) / 2;
            Ui.label(g, f_96547_, L.t("Разворотов для виз"), x + 1, stepperY);
            Ui.label(g, f_96547_, L.t("Срок действия, лет"), x + half + 7, stepperY);
            String a = String.valueOf(t.visaSpreads), b = String.valueOf(t.validYears);
            // Values are centred at x + 35, between the minus button at x and the plus button at x
            // + 52.
            g.m_280056_(f_96547_, a, x + 35 - f_96547_.m_92895_(a) / 2, stepperY + 15, Ui.TEXT, false);
            g.m_280056_(f_96547_, b, x + half + 6 + 35 - f_96547_.m_92895_(b) / 2, stepperY + 15, Ui.TEXT, false);
        }
        if (tab == 1) {
            String[] labels = { L.t("Фон страниц"), L.t("Акцент (рамки, заголовки)"),
                    L.t("Обложка"), L.t("Узор"), L.t("Эмблема") };
            for (int i = 0; i < labels.length; i++) {
                Ui.label(g, f_96547_, labels[i], x + 1, y + i * 32);
            }
        } else if (tab == 2 && t.fields.size() > fieldsListRows() * 2) {
            // Список прокручивается колесом — без подсказки об этом не догадаться.
            String hint = L.t("колесо — прокрутка");
            g.m_280056_(f_96547_, hint, x + w - f_96547_.m_92895_(hint), y - 10, Ui.FAINT, false);
        }

        // Draws the captions and live stepper values collected during the build.
        for (Object[] l : labels) {
            if (l[0] != null) {
                Ui.label(g, f_96547_, (String) l[0], (int) l[1], (int) l[2]);
            } else {
                // Stepper values come from the supplier each frame, so they update without a
                // rebuild.
                String v = ((Supplier<String>) l[3]).get();
                g.m_280056_(f_96547_, v, (int) l[1] - f_96547_.m_92895_(v) / 2, (int) l[2], Ui.TEXT, false);
            }
        }

        // Строка выбранного элемента между стрелками.
        List<DesignElement> els = tab >= TAB_COVER ? elements() : List.of();
        // The picker text shows the position and label, a count with no selection, or an empty
        // notice.
        if (pickerY >= 0) {
            String s = els.isEmpty() ? L.t("нет элементов") :
                    elSel < 0 ? els.size() + L.t(" шт. · не выбран")
                            : (elSel + 1) + " / " + els.size() + " · " + els.get(elSel).label();
            // Shortened to fit between the two 18 px arrows.
            s = Ui.ellipsize(f_96547_, s, w - 48);
            Ui.round(g, x + 21, pickerY, w - 42, 18, 0xFF161B26);
            g.m_280056_(f_96547_, s, x + w / 2 - f_96547_.m_92895_(s) / 2, pickerY + 5,
                    elSel >= 0 ? Ui.TEXT : Ui.MUTED, false);
        }

        // Предпросмотр — правая часть.
        boolean cover = tab == TAB_COVER;
        Ui.card(g, f_96547_, cardX, formY, cardW, formH,
                cover ? L.t("Предпросмотр обложки") : L.t("Предпросмотр разворота"));
        // Renders only when something changed, the texture is missing, or the image cache has new
        // content.
        if (dirty || !preview.ready() || lastCacheVersion != PassportCache.version) {
            // A sanitized copy is rendered, so the preview shows the limits applied on submit
            // without altering t.
            PassportTemplate tmp = t.copy();
            tmp.sanitize();
            // Плейсхолдеры включены только на время отрисовки предпросмотра.
            DesignRenderer.placeholders = true;
            // The try/finally makes sure the static placeholder flag is reset even if rendering
            // throws.
            try {
                // The cover is rendered at up to three times the preview width, capped at 900; the
                // spread at 1280, with the last argument true only on the fields tab.
                preview.set(cover
                        ? PassportRenderer.renderCover(tmp, assets, Math.min(900, prevW * 3))
                        : PassportRenderer.renderSpread(tmp, null, assets, StampCache.INSTANCE, 1280, tab == 2));
            } finally {
                DesignRenderer.placeholders = false;
            }
            dirty = false;
            lastCacheVersion = PassportCache.version;
        }
        if (!cover) Ui.paperFrame(g, prevX, prevY, prevW, prevH);
        else Ui.shadow(g, prevX, prevY, prevW, prevH, 6);
        // The texture is stretched over the preview rectangle regardless of its own size.
        g.m_280411_(preview.id(), prevX, prevY, prevW, prevH, 0, 0, preview.w, preview.h, preview.w, preview.h);

        // Поле на развороте.
        if (tab == 2 && sel >= 0 && sel < t.fields.size()) {
            // Outlines the selected field with a resize handle.
            PassportTemplate.Field f = t.fields.get(sel);
            box(g, f.x, f.y, f.w, f.h, Ui.ACCENT, true);
        }
        // Элементы декора и обложки. В режиме основы обложки рамки не рисуются.
        if (tab >= TAB_COVER && (!cover || coverMode != 0)) {
            // Unselected elements get faint outlines; the selected one is drawn afterwards so its
            // outline lies on top.
            for (int i = 0; i < els.size(); i++) {
                DesignElement e = els.get(i);
                // Height is drawn as at least 2 so zero-height lines stay visible.
                if (i != elSel) box(g, e.x, e.y, e.w, Math.max(e.h, 2), 0x55FFFFFF, false);
            }
            if (elSel >= 0 && elSel < els.size()) {
                DesignElement e = els.get(elSel);
                box(g, e.x, e.y, e.w, Math.max(e.h, 2), Ui.ACCENT, true);
            }
        }

        // Hints sit 12 px below the preview and depend on the tab.
        int ty = prevY + prevH + 12;
        String hint = tab == 2
                ? L.t("Перетащите поле мышью; уголок справа снизу меняет размер.")
                : tab >= TAB_COVER
                ? L.t("Тащите элемент мышью; уголок — размер, стрелки — сдвиг.")
                : L.t("Перетащите картинку в окно игры, чтобы задать эмблему.");
        g.m_280137_(f_96547_, hint, cardX + cardW / 2, ty, Ui.MUTED);
        g.m_280137_(f_96547_, L.t("Шаблон попадёт на утверждение администрации."),
                cardX + cardW / 2, ty + 11, Ui.FAINT);

        // Widgets are drawn after the preview and outlines so they stay on top, then the toast.
        super.m_88315_(g, mx, my, pt);
        renderToast(g);
    }

    /**
     * Рамка вокруг объекта на предпросмотре, обрезанная по его краям;
     * у выбранного — уголок для изменения размера.
     */
    private void box(GuiGraphics g, int ex, int ey, int ew, int eh, int color, boolean handle) {
        // Turns design units into screen pixels: with scale 292/300 and prevX 469, x 100 lands at
        // 469 + 97 = 566.
        double k = scale();
        int x1 = prevX + (int) (ex * k), y1 = prevY + (int) (ey * k);
        int x2 = prevX + (int) ((ex + ew) * k), y2 = prevY + (int) ((ey + eh) * k);
        // Drawing is limited to the preview rectangle, and m_280618_ follows, so outlines near an
        // edge do not spill onto the card.
        g.m_280588_(prevX, prevY, prevX + prevW, prevY + prevH);
        g.m_280637_(x1 - 1, y1 - 1, x2 - x1 + 2, y2 - y1 + 2, color);
        // The handle is a 6 px square over the bottom-right corner.
        if (handle) g.m_280509_(x2 - 4, y2 - 4, x2 + 2, y2 + 2, color);
        g.m_280618_();
    }

    /**
     * Элемент под мышью. Выбранный проверяется первым, затем остальные
     * с конца списка.
     */
    private int hitElement(double mx, double my) {
        // The 4 px tolerance is given in screen pixels and converted to design units.
        List<DesignElement> els = elements();
        double px = (mx - prevX) / scale();
        double py = (my - prevY) / scale();
        double pad = 4 / scale();
        // The selection is tested first so it stays grabbable under overlapping elements; after
        // that, later list entries win.
        if (elSel >= 0 && elSel < els.size() && inside(els.get(elSel), px, py, pad)) return elSel;
        for (int i = els.size() - 1; i >= 0; i--) {
            if (inside(els.get(i), px, py, pad)) return i;
        }
        return -1;
    }

    private static boolean inside(DesignElement e, double px, double py, double pad) {
        // Height counts as at least 1 so flat lines can still be hit with the pad.
        return px >= e.x - pad && px <= e.x + e.w + pad && py >= e.y - pad && py <= e.y + Math.max(e.h, 1) + pad;
    }

    /** Поле под мышью, перебор с конца списка. */
    private int hitField(double mx, double my) {
        // Fields use exact bounds with no tolerance.
        double px = (mx - prevX) / scale();
        double py = (my - prevY) / scale();
        for (int i = t.fields.size() - 1; i >= 0; i--) {
            PassportTemplate.Field f = t.fields.get(i);
            if (px >= f.x && px <= f.x + f.w && py >= f.y && py <= f.y + f.h) return i;
        }
        return -1;
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // Upper bounds are exclusive so the edge pixel belongs to nothing outside the image.
        boolean inPrev = mx >= prevX && mx < prevX + prevW && my >= prevY && my < prevY + prevH;
        // On element tabs a left click inside the preview is always consumed.
        if (button == 0 && inPrev && tab >= TAB_COVER) {
            int i = hitElement(mx, my);
            if (i >= 0) {
                DesignElement e = elements().get(i);
                double px = (mx - prevX) / scale();
                double py = (my - prevY) / scale();
                // The resize corner zone is 8 screen pixels inside the bottom-right corner.
                double c = 8 / scale();
                // У линии (тип 3) уголка для размера нет.
                boolean corner = px >= e.x + e.w - c && py >= e.y + Math.max(e.h, 1) - c
                        && e.type != DesignElement.LINE;
                // Reselecting, or leaving cover base mode, needs a rebuild so the element editor
                // appears.
                if (i != elSel || (tab == TAB_COVER && coverMode == 0)) {
                    elSel = i;
                    coverMode = 1; // переключиться на редактирование элементов
                    m_232761_();
                }
                // Records the mode and grab offset for m_7979_.
                dragMode = corner ? 2 : 1;
                dragOffX = px - e.x;
                dragOffY = py - e.y;
                return true;
            }
            // Мимо элементов: сначала виджеты, иначе снять выбор.
            if (super.m_6375_(mx, my, button)) return true;
            if (elSel != -1) {
                elSel = -1;
                m_232761_();
            }
            return true;
        }
        // On tabs 0–2 clicking a field jumps to the fields tab with it selected and scrolled into
        // view.
        if (button == 0 && inPrev && tab < TAB_COVER) {
            int i = hitField(mx, my);
            if (i >= 0) {
                PassportTemplate.Field f = t.fields.get(i);
                double px = (mx - prevX) / scale();
                double py = (my - prevY) / scale();
                // The field corner zone is 10 design units, so it is not scaled to screen size.
                boolean corner = px >= f.x + f.w - 10 && py >= f.y + f.h - 10;
                if (i != sel || tab != 2) {
                    sel = i;
                    tab = 2;
                    fieldScroll = Math.max(0, sel / 2 - fieldsListRows() + 1);
                    dirty = true;
                    m_232761_();
                }
                dragMode = corner ? 2 : 1;
                dragOffX = px - f.x;
                dragOffY = py - f.y;
                return true;
            }
        }
        return super.m_6375_(mx, my, button);
    }

    @Override
    public boolean m_7979_(double mx, double my, int button, double dx, double dy) {
        // Element dragging runs only on element tabs and needs a valid selection.
        if (dragMode != 0 && tab >= TAB_COVER) {
            List<DesignElement> els = elements();
            if (elSel < 0 || elSel >= els.size()) return true;
            DesignElement e = els.get(elSel);
            double px = (mx - prevX) / scale();
            double py = (my - prevY) / scale();
            int W = designW(), H = designH();
            if (dragMode == 1) {
                // Positions may leave half the element outside the canvas: for a 100-wide element
                // on the 300 cover, x ranges −50..250; results snap to even units.
                e.x = snap(Math.max(-e.w / 2.0, Math.min(W - e.w / 2.0, px - dragOffX)));
                e.y = snap(Math.max(-e.h / 2.0, Math.min(H - e.h / 2.0, py - dragOffY)));
            } else {
                // Resizing keeps sizes between 6 and the canvas size; lines keep their height.
                e.w = Math.max(6, Math.min(W, snap(px - e.x)));
                if (e.type != DesignElement.LINE) {
                    e.h = Math.max(6, Math.min(H, snap(py - e.y)));
                }
                // Типы 1 и 2 остаются квадратными.
                if (e.type == DesignElement.MEDALLION || e.type == DesignElement.IMAGE) {
                    // Medallions and images become square on the larger side, capped at the
                    // shorter canvas side: 120×80 becomes 120×120.
                    int m = Math.max(e.w, e.h);
                    e.w = e.h = Math.min(m, Math.min(W, H));
                }
            }
            dirty = true;
            return true;
        }
        // Field dragging keeps fields fully on the spread.
        if (dragMode != 0 && sel >= 0 && sel < t.fields.size()) {
            PassportTemplate.Field f = t.fields.get(sel);
            double px = (mx - prevX) / scale();
            double py = (my - prevY) / scale();
            if (dragMode == 1) {
                // Смещение от точки захвата сохраняется.
                f.x = snap(Math.max(0.0, Math.min(PassportTemplate.W - f.w, px - dragOffX)));
                // Clamps so the field's far edge stays within PassportTemplate.H.
                f.y = snap(Math.max(0.0, Math.min(PassportTemplate.H - f.h, py - dragOffY)));
            } else {
                // Resized fields are at least 20×16 and cannot extend past the spread edges.
                f.w = Math.max(20, Math.min(PassportTemplate.W - f.x, snap(px - f.x)));
                f.h = Math.max(16, Math.min(PassportTemplate.H - f.y, snap(py - f.y)));
            }
            dirty = true;
            return true;
        }
        return super.m_7979_(mx, my, button, dx, dy);
    }

    @Override
    public boolean m_6348_(double mx, double my, int button) {
        // Any release ends a drag.
        dragMode = 0;
        return super.m_6348_(mx, my, button);
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        // Over the left panel on the fields tab, each wheel event moves one row whatever its size;
        // a positive delta scrolls up.
        if (tab == 2 && mx < formX + formW) {
            fieldScroll -= (int) Math.signum(delta);
            m_232761_(); // границы прокрутки считаются при перестройке
            return true;
        }
        return super.m_6050_(mx, my, delta);
    }

    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        // Пока фокус в текстовом поле, клавиши остаются ему.
        boolean typing = m_7222_() instanceof UiField;
        // Keys act on the selected element only when no text field has focus, so typing never
        // moves elements.
        if (tab >= TAB_COVER && !typing && elSel >= 0 && elSel < elements().size()) {
            DesignElement e = elements().get(elSel);
            // With bit 1 of mods set, moves go 10 units instead of 1.
            int step = (mods & 1) != 0 ? 10 : 1;
            switch (key) {
                // Keyboard moves are neither clamped nor snapped.
                case 263 -> e.x -= step;
                case 262 -> e.x += step;
                case 265 -> e.y -= step;
                case 264 -> e.y += step;
                case 261 -> { // Delete удаляет выбранный элемент
                    elements().remove(elSel);
                    elSel = Math.min(elSel, elements().size() - 1);
                    dirtyRebuild();
                    return true;
                }
                // Other keys fall through to the default handling.
                default -> { return super.m_7933_(key, scan, mods); }
            }
            dirty = true;
            return true;
        }
        return super.m_7933_(key, scan, mods);
    }

    private static int snap(double v) {
        // Rounds to the nearest even unit: 7.3 becomes 8, 6.9 becomes 6.
        return (int) Math.round(v / 2) * 2;
    }

    @Override
    public void m_7861_() {
        // Releases the preview texture.
        preview.close();
        super.m_7861_();
    }
}
