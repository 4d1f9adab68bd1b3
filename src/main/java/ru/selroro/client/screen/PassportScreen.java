/*
 * Shows a passport item in one of two modes fixed when the screen is created. An unissued passport
 * gets an input form built from its template's player fields, plus photo loading and signature
 * drawing, beside a live preview drawn from a draft model, and ends by sending an issue packet. An
 * issued passport shows a closed cover that flips open on click, then a data spread and visa
 * spreads turned with arrows or panel buttons, with holograms, stamping and PNG export. The
 * template may arrive after the screen opens, so the render loop rebuilds the form once it
 * appears. contentKey summarises the state the page image depends on.
 */
package ru.selroro.client.screen;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.imageio.ImageIO;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import ru.selroro.L;
import ru.selroro.client.Exporter;
import ru.selroro.client.ImageUtil;
import ru.selroro.client.PageTexture;
import ru.selroro.client.PassportCache;
import ru.selroro.client.StampCache;
import ru.selroro.client.WebImage;
import ru.selroro.client.render.ImageFx;
import ru.selroro.client.render.PassportRenderer;
import ru.selroro.client.ui.Ui;
import ru.selroro.client.ui.UiField;
import ru.selroro.data.NbtCodec;
import ru.selroro.item.PassportItem;
import ru.selroro.model.Limits;
import ru.selroro.model.PassportModel;
import ru.selroro.model.PassportTemplate;
import ru.selroro.net.Net;
import ru.selroro.net.Packets;

public final class PassportScreen extends ViewerScreen {
    private PassportModel pass;
    private final boolean editing;             // true — новый бланк (ввод данных и выпуск)
    /**
     * Typed text by field key. It outlives the boxes, which are cleared on every form rebuild and
     * refilled from here.
     */
    private final Map<String, String> values = new LinkedHashMap<>();
    /**
     * Filled only in editing mode, in template field order, keyed by field key.
     */
    private final Map<String, EditBox> boxes = new LinkedHashMap<>();
    private EditBox photoSrc;
    /**
     * Keeps the photo field's text across form rebuilds, because the box itself is recreated.
     */
    private String vPhotoSrc = "";
    private BufferedImage localPhoto;          // фото в памяти (кадрированное), для превью и подстановки
    /**
     * Null until a photo load succeeds; localPhoto is decoded from these same bytes.
     */
    private byte[] photoPng;                   // сжатое фото для выпуска на сервере
    /**
     * An empty array means no signature; issue() and the button label test the length.
     */
    private int[] signature = new int[0];
    private String status = "";
    private int statusColor = 0xFFAAAAAA;
    /**
     * Blocks a second photo load while one is running. Both the success and failure paths clear it
     * on the client thread.
     */
    private boolean loading;
    /**
     * Bumped on any field edit, on each new photo and on each new signature, so contentKey changes
     * even when text, length or byte count hashes stay equal.
     */
    private int formRev;
    private boolean coverOpen;

    public PassportScreen(InteractionHand hand, ItemStack stack) {
        // The issued flag for the parent is taken from a separate read of the stack, because
        // fields cannot be set before the super call.
        super(Component.m_237113_(L.t("Паспорт")), hand, NbtCodec.readPass(stack).issued);
        this.pass = NbtCodec.readPass(stack);
        this.editing = !pass.issued;
    }

    private PassportTemplate template() {
        // Null while the template is not loaded; every caller here checks for that.
        return PassportCache.INSTANCE.template(pass.templateId);
    }

    private PassportModel current() {
        // View mode reads the stack in hand again on each call, so changes to the item show up. If
        // the hand no longer holds a PassportItem, the last model is kept.
        if (!editing) { // подтягиваем свежие данные из предмета в руке
            ItemStack st = f_96541_.f_91074_.m_21120_(hand);
            if (st.m_41720_() instanceof PassportItem) pass = NbtCodec.readPass(st);
        }
        return pass;
    }

    /** Ассеты фото для рендера — из кэша; локальное фото — из памяти. */
    private final PassportRenderer.Assets assets = id -> "__local".equals(id) ? localPhoto : PassportCache.INSTANCE.image(id);

    /** Номер разворота: 0 — данные, дальше — визы. */
    private int spread;

    /** Геометрия формы ввода (задаётся в m_7856_, используется в renderUnder). */
    private int formX, formY, formW, formH, photoY, sigY;
    /** true — над каждым полем своя подпись. */
    private boolean labels;
    private boolean builtWithTemplate;

    /** Черновик модели из текущих значений форм — для живого превью страницы в такт вводу. */
    private PassportModel draft(PassportTemplate t) {
        PassportModel p = new PassportModel();
        p.templateId = pass.templateId;
        // Copies box texts into values first, so the text survives the next rebuild.
        for (var e : boxes.entrySet()) values.put(e.getKey(), e.getValue().m_94155_());
        p.values.putAll(values);
        p.photo = localPhoto != null ? "__local" : "";
        p.signature = signature;
        // Placeholder serial: prefix "AB" gives "AB 000000", and an empty prefix gives "000000".
        p.serial = (t.serialPrefix.isEmpty() ? "" : t.serialPrefix + " ") + "000000";
        return p;
    }

    @Override
    protected BufferedImage renderPage(int px) {
        PassportTemplate t = template();
        // The text tells a template that is known to be missing apart from one that is still
        // loading.
        if (t == null) return placeholder(px, PassportCache.INSTANCE.templateMissing(pass.templateId)
                ? L.t("Шаблон недоступен") : L.t("Загрузка шаблона…"));
        if (editing) // живое превью: пока идёт ввод — уже по форме, как выйдет в гос. бланке
            return PassportRenderer.renderSpread(t, draft(t), assets, StampCache.INSTANCE, px, false);
        // The closed cover is drawn at a fixed width of 700, whatever px asks for.
        if (!coverOpen) return PassportRenderer.renderCover(t, PassportCache.INSTANCE, 700);
        return PassportRenderer.renderSpread(t, current(), PassportCache.INSTANCE, StampCache.INSTANCE, px, false,
                spread, uvMode());
    }

    private static BufferedImage placeholder(int px, String text) {
        // Keeps the 640×460 page ratio: px 1280 gives a height of 920.
        BufferedImage img = new BufferedImage(px, (int) (px * 460 / 640.0), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0xEBE6D7));
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.setColor(Color.GRAY); g.setFont(new Font(Font.SERIF, Font.ITALIC, px / 22));
        // The baseline is at mid-height, starting a third of the way across.
        g.drawString(text, px / 3, img.getHeight() / 2);
        g.dispose();
        return img;
    }

    /** Закрытая обложка — 1.4, разворот — 0.71875. */
    @Override protected double aspect() {
        // 0.71875 is 460/640, the spread ratio. 1.4 only applies to a closed cover with a loaded
        // template.
        return !editing && !coverOpen && template() != null
                ? 1.4 : 0.71875;
    }

    @Override protected double groupAspect() { return 0.71875; }
    /**
     * Page coordinate widths: 300 units for the cover, 640 for a spread.
     */
    @Override protected double pageUnitsW() { return !editing && !coverOpen ? 300.0 : 640.0; }

    @Override protected int contentKey() {
        PassportTemplate t = template();
        if (editing) {
            int h = 0;
            // Rolling 31-multiplier hash over box texts in field order, so the preview follows
            // each keystroke.
            for (var e : boxes.entrySet()) h = h * 31 + e.getValue().m_94155_().hashCode();
            return Objects.hash(h, signature.length, photoPng == null ? 0 : photoPng.length, t == null, formRev);
        }
        // Issued mode depends on the canonical model, cover state and spread, not on the form.
        return Objects.hash(current().canonical().hashCode(), coverOpen, t == null, spread);
    }
    @Override protected int stampCount() { return current().stamps.size(); }
    @Override protected int currentPage() { return spread; }

    /** Число разворотов виз из шаблона. */
    private int spreads() { PassportTemplate t = template(); return t == null ? 0 : t.visaSpreads; }

    private void turn(int d) {
        if (!coverOpen || editing) return;
        // Clamps to 0..spreads(), where 0 is the data page. With 3 visa spreads, spread 3 plus 1
        // stays 3 and nothing happens.
        int n = Math.max(0, Math.min(spreads(), spread + d));
        // Animations are cleared and the screen rebuilt only when the spread really changed.
        if (n != spread) { spread = n; tool.anims.clear(); m_232761_(); }
    }

    /** Голограммы в углу фото на странице данных (в долях страницы). */
    @Override protected List<double[]> holograms() {
        PassportTemplate t = template();
        // Only the data spread of an open issued passport carries holograms.
        if (editing || !coverOpen || spread != 0 || t == null) return List.of();
        List<double[]> out = new ArrayList<>();
        for (PassportTemplate.Field fd : t.fields) {
            if (fd.type != PassportTemplate.FIELD_PHOTO) continue;
            // Fractions of the 640×460 page. The box starts 46 units left of the photo's right
            // edge and 36 above its bottom, and is 58×44 units (0.090625·640, 0.0956…·460). A
            // photo at x=100, w=120 gives a left edge of 174/640.
            out.add(new double[]{(fd.x + fd.w - 46) / 640.0,
                    (fd.y + fd.h - 36) / 460.0, 0.090625, 0.09565217391304348});
        }
        return out;
    }

    @Override public boolean m_7933_(int key, int scan, int mods) {
        // Листать развороты стрелками.
        if (!editing && coverOpen && (key == 263 /*LEFT*/ || key == 262 /*RIGHT*/)) { turn(key == 263 ? -1 : 1); return true; }
        return super.m_7933_(key, scan, mods);
    }
    @Override protected boolean stampingAllowed() { return !editing && coverOpen; }
    @Override protected boolean hasSidePanel() { return !editing; }
    @Override protected String panelTitle() {
        PassportTemplate t = template();
        return t == null ? L.t("Паспорт") : L.t(t.name);
    }

    @Override protected void m_7856_() {
        if (!editing) { // только чтение/печати: панель просмотра, в форму не лезем
            super.m_7856_();
            return;
        }
        PassportTemplate t = template();
        // Remembers whether the form was built with a template, so the render loop can rebuild
        // once when it arrives.
        builtWithTemplate = t != null;
        formX = pad;
        formY = pad;
        // Two fifths of the screen width, clamped to 230..340. Width 1000 gives 340, and 600 gives
        // 240.
        formW = Math.max(230, Math.min(340, f_96543_ * 2 / 5));
        formH = f_96544_ - 2 * pad;
        int x = formX + 10, w = formW - 20, y = formY + 30;
        // Низ формы занимают две кнопки: «Оформить паспорт» и «Закрыть».
        int footY = formY + formH - 10 - 20 - 24;
        // Only the widgets are dropped here; the text stays in values.
        boxes.clear();

        if (t != null) {
            // Подписи над полями — только если хватает высоты, иначе подсказка внутри поля;
            // при нехватке места поля идут в две колонки.
            List<PassportTemplate.Field> inputs = new ArrayList<>();
            for (PassportTemplate.Field fd : t.fields) if (PassportTemplate.playerInput(fd)) inputs.add(fd);
            boolean hasPhoto = t.fields.stream().anyMatch(fd -> fd.type == PassportTemplate.FIELD_PHOTO);
            boolean hasSig = t.fields.stream().anyMatch(fd -> fd.type == PassportTemplate.FIELD_SIGNATURE);
            // Vertical space reserved below the inputs: 62 for the photo block, 28 for the
            // signature button.
            int extra = (hasPhoto ? 62 : 0) + (hasSig ? 28 : 0);
            int avail = footY - y - extra - 6;
            boolean two = inputs.size() > 4;
            // More than four inputs start in two columns, with rows rounded up: 5 inputs make 3
            // rows.
            int rows = two ? (inputs.size() + 1) / 2 : inputs.size();
            labels = rows * 32 <= avail; // режим размещения с подписью над строкой
            // Labels need 32px rows. Without them a single column is tried at 22px, and if
            // that still overflows the inputs split into two columns. Example: 4 inputs with avail
            // 80 gives 88>80, so two columns of 2 rows.
            if (!labels && !two && rows * 22 > avail) { two = true; rows = (inputs.size() + 1) / 2; }
            int rowH = labels ? 32 : 22;
            // Half the width minus a 6 px gap: w 300 gives 147 per column.
            int cw = two ? (w - 6) / 2 : w;
            for (int i = 0; i < inputs.size(); i++) {
                PassportTemplate.Field fd = inputs.get(i);
                // Fills row by row: index 3 goes to column 1, row 1.
                int col = two ? i % 2 : 0, row = two ? i / 2 : i;
                String label = fd.label + (fd.required ? " *" : "");
                // Date fields always show the date mask. Otherwise the template hint is used, and
                // when it is blank the label goes inside the box only when there is no label
                // above.
                String hint = fd.type == PassportTemplate.FIELD_DATE ? L.t("дд.мм.гггг")
                        : fd.hint.isBlank() ? (labels ? "" : label) : fd.hint;
                // The extra 10 px leaves room for the label drawn above the box.
                UiField e = field(x + col * (cw + 6), y + row * rowH + (labels ? 10 : 0), cw, hint,
                        values.getOrDefault(fd.key, ""), Limits.PASS_FIELD_VALUE, s -> { formRev++; });
                if (labels) e.label(label);
                boxes.put(fd.key, e);
            }
            y += rows * rowH + 6;
            if (hasPhoto) {
                photoY = y;
                int tx = x + 44; // поле правее миниатюры фото (см. renderUnder)
                // The source text is capped at 500 characters and mirrored into vPhotoSrc.
                photoSrc = field(tx, y + 10, w - 44 - 80, L.t("Ссылка или файл"), vPhotoSrc, 500, s -> vPhotoSrc = s);
                ((UiField) photoSrc).label(L.t("Фотография"));
                button(L.t("Загрузить"), x + w - 74, y + 9, 74, () -> startPhoto(vPhotoSrc));
                y += 62;
            }
            if (hasSig) {
                sigY = y;
                button(signature.length > 0 ? L.t("Подпись готова — переписать") : L.t("Нарисовать подпись"), x, y, w, () ->
                        f_96541_.m_91152_(new SignatureScreen(this, false, "", L.t("Готово"), (pos, sig) -> {
                            signature = sig; formRev++; f_96541_.m_91152_(this);
                        }))).selected(signature.length > 0);
                y += 28;
            }
        }
        // Issuing is disabled until the template is loaded.
        button(L.t("Оформить паспорт"), x, footY, w, this::issue).primary().enabled(t != null);
        button(L.t("Закрыть"), x, footY + 24, w, this::m_7379_).ghost();

        int vx = formX + formW + pad;
        // The preview area sits right of the form, with 16 px on top.
        view.layout(vx, pad + 16, f_96543_ - vx - pad, f_96544_ - 2 * pad - 16,
                aspect());
    }

    /** Карточка формы и миниатюра фото (только во время ввода). */
    @Override protected void renderUnder(GuiGraphics g, int mx, int my) {
        if (!editing) return;
        PassportTemplate t = template();
        Ui.card(g, f_96547_, formX, formY, formW, formH,
                L.t("Оформление паспорта") + (t == null ? "" : " · " + L.t(t.name)));
        int x = formX + 10, w = formW - 20;
        if (t == null) {
            g.m_280056_(f_96547_, PassportCache.INSTANCE.templateMissing(pass.templateId)
                    ? L.t("Шаблон этого бланка недоступен") : L.t("Загрузка шаблона…"), x, formY + 32, Ui.MUTED, false);
            return;
        }
        if (photoSrc != null) {
            // The thumbnail slot is 36×48, and the source field starts 44 px right, at x+44.
            int px = x, py = photoY + 2, pw = 36, ph = 48;
            Ui.round(g, px, py, pw, ph, Ui.FIELD);
            Ui.outline(g, px, py, pw, ph, localPhoto != null ? Ui.ACCENT : Ui.FIELD_BORDER);
            if (localPhoto != null) {
                // The texture is uploaded again only when localPhoto is a different object. Each
                // load decodes a new image, so a new photo always changes its identity hash.
                if (!thumb.ready() || thumbKey != System.identityHashCode(localPhoto)) {
                    thumb.set(localPhoto);
                    thumbKey = System.identityHashCode(localPhoto);
                }
                if (thumb.ready()) g.m_280411_(thumb.id(), px + 1, py + 1, pw - 2, ph - 2, 0, 0,
                        thumb.w, thumb.h, thumb.w, thumb.h);
            } else g.m_280137_(f_96547_, L.t("фото"), px + pw / 2, py + ph / 2 - 4, Ui.FAINT);
            // With no status message, a drag-and-drop hint is shown in muted colour.
            String st = status.isEmpty() ? L.t("или перетащите файл в окно игры") : status;
            g.m_280056_(f_96547_, Ui.ellipsize(f_96547_, st, w - 48), x + 40 + 5, photoY + 34,
                    status.isEmpty() ? Ui.FAINT : statusColor, false);
        }
    }

    /**
     * Thumbnail texture owned by this screen, released in m_7861_.
     */
    private final PageTexture thumb = new PageTexture();
    private int thumbKey;

    // В режиме ввода раскладку задаёт m_7856_.
    @Override protected void relayout() { if (!editing) super.relayout(); }

    @Override protected void addPanelButtons() {
        // Opening or closing runs the flip animation instead of switching at once.
        addBtn(coverOpen ? L.t("Закрыть паспорт") : L.t("Открыть паспорт"), () -> startFlip(!coverOpen));
        if (coverOpen && spreads() > 0) {
            int x = panelX + 8, w = panelW - 16;
            button("◀", x, nextY, 22, () -> turn(-1)).enabled(spread > 0);
            // The middle button toggles between the data page and the first visa spread.
            button(spread == 0 ? L.t("Данные") : L.t("Визы ") + spread + " / " + spreads(), x + 26, nextY, w - 52,
                    () -> { spread = spread == 0 ? 1 : 0; tool.anims.clear(); m_232761_(); });
            button("▶", x + w - 22, nextY, 22, () -> turn(1)).enabled(spread < spreads());
            nextY += 24;
        }
        addBtn(L.t("Проверить подлинность"), this::requestVerify);
        if (coverOpen) addSecurityButtons();
        addBtn(L.t("Экспорт в PNG"), () -> {
            PassportTemplate t = template();
            if (t == null) return;
            // Render and file errors are both reported through error() rather than thrown.
            try {
                BufferedImage img = PassportRenderer.renderSpread(t, current(), PassportCache.INSTANCE,
                        StampCache.INSTANCE, 1280, false);
                // The file name comes from the passport serial.
                Path p = Exporter.exportImage(img, "passport_" + current().serial);
                ok(L.t("Сохранено: ") + p.getFileName() + L.t(" (папка signedsealed_exports)"));
            } catch (Exception e) { error(L.t("Ошибка экспорта: ") + e.getMessage()); }
        });
    }

    // Переворот обложки: полоса сжимается до нуля (тогда же смена содержимого под ней) и
    // распускается обратно.
    private long flipStart = -1; private boolean flipSwapped, flipTarget;
    private static final long FLIP_MS = 420;

    private void startFlip(boolean open) {
        // Ignored while a flip runs or when the cover is already in the target state.
        if (flipStart >= 0 || open == coverOpen) return;
        // Closing cancels any active tool before the pages go away.
        if (!open) tool.cancel();
        flipStart = System.currentTimeMillis();
        flipSwapped = false;
        flipTarget = open;
    }

    @Override public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        if (!editing && flipStart >= 0) {
            // Progress from 0 to 1 over 420 ms.
            double t = (System.currentTimeMillis() - flipStart) / (double) FLIP_MS;
            if (t >= 1) {
                flipStart = -1;
                // If no frame fell between the midpoint and the end, the swap is applied here so
                // the flip still takes effect.
                if (!flipSwapped) { coverOpen = flipTarget; if (!coverOpen) { spread = 0; uvOn = false; } flipSwapped = true; relayout(); }
                m_232761_();
            } else {
                // The content swaps at the midpoint, when the strip is narrowest. Closing resets
                // to the data spread and turns UV off.
                if (t >= .5 && !flipSwapped) { coverOpen = flipTarget; if (!coverOpen) { spread = 0; uvOn = false; } flipSwapped = true; relayout(); }
                // Сжимаем полосу листа по ширине — картинка содержимого ужимается вместе с ней.
                double frac = t < .5 ? 1 - 2 * t : 2 * t - 1;
                int ox = view.x, ow = view.w;
                // At least 2 px wide and centred: ow 400 with frac 0.5 gives width 200 at an
                // offset of 100.
                int sw = Math.max(2, (int) (ow * frac));
                view.x = ox + (ow - sw) / 2; view.w = sw;
                super.m_88315_(g, mx, my, pt);
                // Restores the real bounds, so the squeeze only affects this frame's drawing.
                view.x = ox; view.w = ow;
                return;
            }
        }
        // The template has arrived: box texts are saved, then one rebuild runs. That rebuild sets
        // builtWithTemplate, so it does not repeat.
        if (editing && !builtWithTemplate && template() != null) {
            for (var e : boxes.entrySet()) values.put(e.getKey(), e.getValue().m_94155_());
            m_232761_(); // шаблон доехал: строим поля и форму с учётом высоты
        }
        super.m_88315_(g, mx, my, pt);
        if (!editing && !coverOpen && flipStart < 0) {
            String s = L.t("Нажмите на обложку, чтобы открыть");
            g.m_280137_(f_96547_, s, view.x + view.w / 2, view.y + view.h + 8, Ui.MUTED);
        }
    }

    @Override public boolean m_6375_(double mx, double my, int button) {
        // A left click on the closed cover opens it, unless a tool is active.
        if (!editing && !coverOpen && button == 0 && view.contains(mx, my) && !tool.active()) {
            startFlip(true);
            return true;
        }
        return super.m_6375_(mx, my, button);
    }

    private void startPhoto(String input) {
        if (loading) return;
        loading = true;
        status = L.t("Загрузка фото…"); statusColor = Ui.WARN;
        // Callbacks move to the client thread through execute before touching screen fields.
        WebImage.load(input).thenAccept(img -> f_96541_.execute(() -> {
            loading = false;
            try {
                BufferedImage src = ImageFx.fit(img, 1024, 1024);
                // Compresses to the byte limit and then decodes those bytes, so the preview shows
                // exactly what will be sent.
                photoPng = ImageUtil.photoPng(src, Limits.PHOTO_BYTES);
                localPhoto = ImageIO.read(new ByteArrayInputStream(photoPng));
                // Size in decimal kilobytes: 153600 bytes shows as 153.6.
                status = L.t("Фото готово: ") + photoPng.length / 1000d + L.t(" КБ"); statusColor = Ui.OK; formRev++;
            } catch (Exception e) { status = L.t("Ошибка: ") + e.getMessage(); statusColor = Ui.ERR; }
        })).exceptionally(ex -> {
            // Load failures end here; errors while converting the image are caught above.
            f_96541_.execute(() -> { loading = false; status = L.t("Ошибка: ") + WebImage.reason(ex); statusColor = Ui.ERR; });
            return null;
        });
    }

    /** Перетащенный файл — в поле фото и сразу на загрузку. */
    @Override public void m_7400_(List<Path> files) {
        // Only the first dropped file is used.
        if (editing && photoSrc != null && !files.isEmpty()) {
            vPhotoSrc = files.get(0).toString();
            photoSrc.m_94144_(vPhotoSrc);
            startPhoto(vPhotoSrc);
        }
    }

    private void issue() {
        PassportTemplate t = template();
        if (t == null) return;
        Map<String, String> out = new LinkedHashMap<>();
        // Values are trimmed before the required check, so whitespace alone counts as empty.
        for (var e : boxes.entrySet()) out.put(e.getKey(), e.getValue().m_94155_().trim());
        // Checks run in template field order, and only the first failure is reported.
        for (PassportTemplate.Field fd : t.fields) {
            if (PassportTemplate.playerInput(fd) && fd.required && out.getOrDefault(fd.key, "").isEmpty()) {
                error(L.t("Заполните поле «") + fd.label + "».");
                return;
            }
            if (fd.type == PassportTemplate.FIELD_PHOTO && fd.required && photoPng == null) {
                error(L.t("Добавьте фото."));
                return;
            }
            if (fd.type == PassportTemplate.FIELD_SIGNATURE && fd.required && signature.length == 0) {
                error(L.t("Нарисуйте подпись."));
                return;
            }
        }
        // photoPng is null when no photo was loaded, which passes only when no photo field is
        // required.
        Net.sendToServer(new Packets.IssuePassport(hand, out, photoPng, signature));
        f_96541_.m_91152_(null);
    }

    @Override public void m_7861_() {
        // Frees the thumbnail texture and resets the key, so a reopened screen uploads again.
        thumb.close();
        thumbKey = 0;
        super.m_7861_();
    }
}
