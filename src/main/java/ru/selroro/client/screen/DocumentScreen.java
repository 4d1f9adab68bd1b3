/*
 * Shows a document decoded from the held stack's NBT, either as an issued document with a side
 * panel of actions or, while not issued, as a draft form beside a live page preview. The page is
 * drawn by DocRenderer from current(). For issued documents current() rereads the stack in hand;
 * for drafts it assembles a model from the form boxes, or from the v* strings before the boxes
 * exist. Edits mark the draft dirty. Saving, issuing and co-signing go to the server as packets,
 * and closing with a dirty draft sends a save first.
 */
package ru.selroro.client.screen;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import ru.selroro.L;
import ru.selroro.client.Exporter;
import ru.selroro.client.StampCache;
import ru.selroro.client.render.DocRenderer;
import ru.selroro.client.ui.Ui;
import ru.selroro.client.ui.UiField;
import ru.selroro.client.ui.UiTextArea;
import ru.selroro.data.NbtCodec;
import ru.selroro.item.DocumentItem;
import ru.selroro.model.DocModel;
import ru.selroro.model.Limits;
import ru.selroro.net.Net;
import ru.selroro.net.Packets;

/**
 * Экран документа: просмотр выпущенного документа или форма черновика с предпросмотром.
 * <p>
 * Форма слева появляется только пока документ не выпущен; у выпущенного документа вместо
 * неё боковая панель с действиями.
 */
public final class DocumentScreen extends ViewerScreen {

    /**
     * Last model read from the stack. For issued documents current() refreshes it on every call;
     * for drafts it only seeds the form in the constructor.
     */
    private DocModel doc;
    /**
     * Fixed at construction, so the screen keeps its draft or viewer mode for its whole life.
     */
    private final boolean editing;
    /**
     * Identifier string passed to hasAuthorizedSignature to decide whether the co-sign button is
     * enabled.
     */
    private final String myUuid;

    // Форма черновика
    private int template;
    /**
     * These boxes stay null until the form is first built, and current() checks each one for null.
     */
    private EditBox number, org, position, subject;
    private MultiLineEditBox body;
    /**
     * Set by any field, body or template change and cleared only by saveDraft; closing the screen
     * while it is set sends an automatic save.
     */
    private boolean dirtyDraft;
    /**
     * Copied from the latest render result; it blocks issuing and shows a warning under the body.
     */
    private boolean overflow;

    // То, что было введено, держится отдельно от самих полей, чтобы переживать пересбор формы.
    private String vNumber, vOrg, vPosition, vSubject, vBody;

    private int formX, formY, formW, formH;
    private int bodyY, footY;

    public DocumentScreen(InteractionHand hand, ItemStack stack) {
        // The stack is decoded three times because the super call must come first and cannot use a
        // local variable.
        super(Component.m_237113_(NbtCodec.readDoc(stack).issued ? L.t("Документ") : L.t("Предпросмотр")), hand,
                NbtCodec.readDoc(stack).issued);
        this.doc = NbtCodec.readDoc(stack);
        this.editing = !doc.issued;
        this.template = doc.template;
        this.vNumber = doc.number;
        this.vOrg = doc.org;
        this.vPosition = doc.position;
        this.vSubject = doc.subject;
        this.vBody = doc.body;
        this.myUuid = Minecraft.m_91087_().f_91074_.m_20148_().toString();
    }

    /** Выпущенный документ перечитывается из предмета в руке, черновик собирается из полей формы. */
    private DocModel current() {
        if (!editing) {
            ItemStack st = f_96541_.f_91074_.m_21120_(hand);
            if (st.m_41720_() instanceof DocumentItem) {
                doc = NbtCodec.readDoc(st);
            }
            return doc;
        }
        DocModel d = new DocModel();
        d.template = template;
        // Each value falls back to its v* copy while its box is null, which is the case before the
        // form is built.
        d.number = number == null ? vNumber : number.m_94155_();
        d.org = org == null ? vOrg : org.m_94155_();
        d.position = position == null ? vPosition : position.m_94155_();
        d.subject = subject == null ? vSubject : subject.m_94155_();
        d.body = body == null ? vBody : body.m_239249_();
        // Writing the values back keeps the v* strings current, so a form rebuild such as picking
        // a template refills the boxes with what was typed.
        vNumber = d.number;
        vOrg = d.org;
        vPosition = d.position;
        vSubject = d.subject;
        vBody = d.body;
        return d;
    }

    @Override
    protected BufferedImage renderPage(int px) {
        DocRenderer.Result r = DocRenderer.render(current(), StampCache.INSTANCE, px,
                editing ? 0 : uvMode());
        overflow = r.overflow();
        return r.image();
    }

    @Override
    protected double aspect() {
        return 1.414516129032258;
    }

    @Override
    protected double pageUnitsW() {
        return 620;
    }

    // Ключ меняется при любом изменении содержимого, в том числе подписей.
    @Override
    protected int contentKey() {
        DocModel d = current();
        // The signature count and the canonical() hash are included so that adding a signature
        // changes the key even when no text field changes.
        return Objects.hash(d.template, d.number, d.org, d.position, d.subject, d.body,
                d.issued, d.docId, d.sigs.size(), d.canonical().hashCode());
    }

    // сколько печатей уже стоит на документе
    @Override
    protected int stampCount() {
        return current().stamps.size();
    }

    // в режиме выпуска вместо боковой панели форма слева
    @Override
    protected boolean hasSidePanel() {
        return !editing;
    }

    @Override
    protected String panelTitle() {
        // With an empty number this gives only the template name; number 12 appends " № 12". For
        // an issued document each current() call rereads the stack.
        return L.t(current().templateName()) + (current().number.isEmpty() ? "" : " № " + current().number);
    }

    /** Рисуется ли поверх страницы голограмма и где (x, y, w, h в долях страницы). */
    @Override
    protected List<double[]> holograms() {
        if (editing || !current().issued) {
            return List.of();
        }
        return List.of(new double[]{0.8516129032258064, 0.03876852907639681, 0.08709677419354839,
                0.04561003420752566});
    }

    @Override
    protected void m_7856_() {
        // Issued documents use the base viewer layout, with no form.
        if (!editing) {
            super.m_7856_();
            return;
        }

        formX = pad;
        formY = pad;
        // Form width is two fifths of the value, clamped to 220..330; a value of 600 gives 240.
        formW = Math.max(220, Math.min(330, f_96543_ * 2 / 5));
        formH = f_96544_ - 2 * pad;

        int x = formX + 10;
        int w = formW - 20;
        int y = formY + 38;

        // плитки типов
        int tw = (w - 3) / 2;
        for (int i = 0; i < DocModel.TEMPLATE_NAMES.length; i++) {
            int t = i;
            button(L.t(DocModel.TEMPLATE_NAMES[i]),
                    x + (i % 2) * (tw + 3), y + (i / 2) * 21, i % 2 == 0 ? tw : w - tw - 3, 18, () -> {
                        template = t;
                        dirtyDraft = true;
                        // Rebuilding the form is what moves the selected highlight, which is
                        // matched through templateIndex(template).
                        m_232761_(); // пересобрать форму
                    }).selected(DocModel.templateIndex(template) == i);
        }
        // 47 covers two rows of tiles, the second of which ends 39 below the first.
        y += 47;

        // Number takes two fifths of the row: w=300 gives 117, and position gets the remaining
        // 177.
        int nw = (w - 6) * 2 / 5;
        number = box(x, y, nw, "42/2026", vNumber, Limits.NUMBER, L.t("Номер"));
        position = box(x + nw + 6, y, w - nw - 6, L.t("Например, Мэр"), vPosition, Limits.POSITION, L.t("Ваша должность"));
        y += 32;

        org = box(x, y, w, L.t("Кто выпускает документ"), vOrg, Limits.ORG, L.t("Организация"));
        y += 32;

        subject = box(x, y, w, L.t("О чём документ"), vSubject, Limits.SUBJECT, L.t("Тема"));
        y += 32;

        // The footer starts 10 plus two button rows of 20 and 24 above the card's bottom edge.
        footY = formY + formH - 10 - 20 - 24;
        bodyY = y;
        // The body fills the space from the subject box down to the footer, but is never shorter
        // than 40.
        int bodyH = Math.max(40, footY - y - 10 - 16);
        // Placed 10 below bodyY so that the label drawn in renderUnder sits above it.
        body = new UiTextArea(this.f_96547_, x, y + 10, w, bodyH, L.t("Текст документа…"));
        body.m_239313_(Limits.BODY);
        body.m_240159_(vBody);
        body.m_239273_(s -> dirtyDraft = true);
        m_142416_(body);

        int half = (w - 6) / 2;
        button(L.t("Подписать и выпустить"), x, footY, w, this::openSign).primary();
        button(L.t("Сохранить черновик"), x, footY + 24, half, this::saveDraft);
        button(L.t("Закрыть"), x + half + 6, footY + 24, w - half - 6, this::m_7379_).ghost();

        // Справа от формы остаётся холст
        int vx = formX + formW + pad;
        // The canvas takes everything to the right of the form, starting 16 below the top padding.
        view.layout(vx, pad + 16, f_96543_ - vx - pad, f_96544_ - 2 * pad - 16, aspect());
    }

    @Override
    protected void relayout() {
        // In draft mode the form layout is computed only when the form is built, so relayout does
        // nothing.
        if (!editing) {
            super.relayout();
        }
    }

    private UiField box(int x, int y, int w, String hint, String value, int max, String label) {
        // The box is shifted 10 down to leave room for its label, and any edit marks the draft
        // dirty.
        UiField f = field(x, y + 10, w, hint, value, max, s -> dirtyDraft = true);
        f.label(label);
        return f;
    }

    @Override
    protected void renderUnder(GuiGraphics g, int mx, int my) {
        if (!editing) {
            return;
        }
        Ui.card(g, f_96547_, formX, formY, formW, formH, L.t("Новый документ"));

        int x = formX + 10;
        int w = formW - 20;
        Ui.section(g, f_96547_, L.t("Тип документа"), x, formY + 26, w);
        Ui.label(g, f_96547_, L.t("Текст документа"), x + 1, bodyY);
        // The warning goes 3 below the body box, or 14 above the footer if the body is missing.
        int bottom = body == null ? footY - 14 : body.m_252907_() + body.m_93694_() + 3;
        if (overflow) {
            g.m_280056_(f_96547_, L.t("Текст не помещается на страницу"), x, bottom, Ui.WARN, false);
        }
    }

    @Override
    protected void addPanelButtons() {
        DocModel d = current();
        addBtn(L.t("Проверить подлинность"), this::requestVerify);
        // Co-signing is offered only when this player's signature is not yet authorized and the
        // signature limit has not been reached.
        boolean can = !d.hasAuthorizedSignature(myUuid) && d.sigs.size() < Limits.MAX_SIGNATURES;
        addBtn(L.t("Добавить подпись"), this::openCoSign).enabled(can);
        addSecurityButtons();
        addBtn(L.t("Экспорт в PNG"), () -> export(false));
        addBtn(L.t("Экспорт в PDF"), () -> export(true));
    }

    private void export(boolean pdf) {
        try {
            // Any exception from the export, including file errors, is shown as an error message
            // instead of being thrown.
            Path p = pdf ? Exporter.exportPdf(current()) : Exporter.exportPng(current());
            ok(L.t("Сохранено: ") + p.getFileName() + L.t(" (папка signedsealed_exports)"));
        } catch (Exception e) {
            error(L.t("Ошибка экспорта: ") + e.getMessage());
        }
    }

    // ─── действия ───────────────────────────────────────────────────────────

    private void saveDraft() {
        // An empty array stands for no signature on a plain draft save.
        Net.sendToServer(new Packets.SaveDoc(hand, false, current(), new int[0]));
        dirtyDraft = false;
        ok(L.t("Черновик сохранён"));
    }

    private void openSign() {
        // This snapshot, taken before the signature screen opens, is exactly what the issue packet
        // carries.
        DocModel d = current();
        if (d.org.isBlank() || d.body.isBlank()) {
            error(L.t("Заполните организацию и текст документа."));
            return;
        }
        if (overflow) {
            error(L.t("Текст не помещается на страницу — сократите его."));
            return;
        }
        f_96541_.m_91152_(new SignatureScreen(this, false, "", L.t("Выпустить"), (pos, sig) -> {
            // The position returned by the signature screen is ignored when issuing; only
            // co-signing sends it.
            Net.sendToServer(new Packets.SaveDoc(hand, true, d, sig));
            f_96541_.m_91152_(null);
        }));
    }

    private void openCoSign() {
        f_96541_.m_91152_(new SignatureScreen(this, true, "", L.t("Подписать"), (pos, sig) -> {
            // The co-sign packet carries the chosen position and signature, but not the document
            // itself.
            Net.sendToServer(new Packets.CoSign(hand, pos, sig));
            f_96541_.m_91152_(null);
        }));
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        super.m_88315_(g, mx, my, pt);
    }

    @Override
    public void m_7379_() {
        // несохранённый черновик отправляется на сервер при закрытии
        if (editing && dirtyDraft) {
            // The save is sent before the parent close runs, while current() can still read the
            // form boxes.
            Net.sendToServer(new Packets.SaveDoc(hand, false, current(), new int[0]));
        }
        super.m_7379_();
    }
}
