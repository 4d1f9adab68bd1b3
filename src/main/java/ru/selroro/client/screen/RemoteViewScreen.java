/*
 * Shows a document or passport that another player is presenting. The data is decoded from NBT
 * once in the constructor, and the verification status arrives with the screen rather than being
 * requested. renderPage draws either the document or the current passport spread. While the
 * passport template is missing from PassportCache it returns a placeholder and no spread buttons
 * are built; the render override rebuilds the screen once the template appears so addPanelButtons
 * can add them. contentKey combines the status, the spread and the model's canonical form, so a
 * change to any of them produces a fresh page image.
 */
package ru.selroro.client.screen;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;

import ru.selroro.L;
import ru.selroro.client.PassportCache;
import ru.selroro.client.StampCache;
import ru.selroro.client.render.DocRenderer;
import ru.selroro.client.render.PassportRenderer;
import ru.selroro.data.NbtCodec;
import ru.selroro.model.DocModel;
import ru.selroro.model.PassportModel;
import ru.selroro.model.PassportTemplate;

/** Просмотр документа или паспорта, который показывает другой игрок.
 *  Статус и результат проверки приходят готовыми ({@link #setVerify}). */
public final class RemoteViewScreen extends ViewerScreen {

    private final boolean passport;
    private final DocModel doc;
    private final PassportModel pass;
    private final int status;
    private final String from;
    /**
     * Index of the passport spread shown: 0 is the data spread, and 1 through visaSpreads are the
     * visa spreads.
     */
    private int spread;
    /**
     * Set once the spread buttons exist and never cleared, so the render override rebuilds the
     * screen only until that happens.
     */
    private boolean navBuilt;

    public RemoteViewScreen(boolean passport, CompoundTag data, int status,
                            List<String> verifyMismatch, String from) {
        super(Component.m_237113_(
                        passport ? L.t("Паспорт") : L.t("Документ")),
                InteractionHand.MAIN_HAND, false);
        this.passport = passport;
        // Exactly one of doc and pass is non-null, chosen by the passport flag; every later use
        // dereferences the one that matches the flag.
        this.doc = passport ? null : NbtCodec.readDoc(data);
        this.pass = passport ? NbtCodec.readPass(data) : null;
        this.status = status;
        this.from = from;
        setVerify(status, verifyMismatch);
        subtitle = L.t("показывает ") + from;
    }

    @Override protected BufferedImage renderPage(int px) {
        if (!passport) {
            return DocRenderer.render(doc, StampCache.INSTANCE, px, uvMode()).image();
        }
        PassportTemplate t = PassportCache.INSTANCE.template(pass.templateId);
        if (t == null) return placeholder(px);
        return PassportRenderer.renderSpread(t, pass, PassportCache.INSTANCE, StampCache.INSTANCE, px,
                false, spread, uvMode());
    }

    /**
     * Returns 0 for a document or while the template has not arrived, which hides the spread
     * navigation.
     */
    private int spreads() {
        PassportTemplate t = passport ? PassportCache.INSTANCE.template(pass.templateId) : null;
        return t == null ? 0 : t.visaSpreads;
    }

    /** Листание разворотов паспорта (данные и визы). */
    @Override protected void addPanelButtons() {
        if (passport && spreads() > 0) {
            navBuilt = true;
            int x = panelX + 8, w = panelW - 16;
            // Each arrow clamps the spread to the range 0 through spreads() and then rebuilds the
            // widgets, so the label and enabled states match the new spread.
            button("◀", x, nextY, 22, () -> { spread = Math.max(0, spread - 1); m_232761_(); }).enabled(spread > 0);
            // The middle button toggles between the data spread and the first visa spread; for
            // example, from spread 3 it jumps to 0.
            button(spread == 0 ? L.t("Данные") : L.t("Визы ") + spread + " / " + spreads(),
                    x + 26, nextY, w - 52, () -> { spread = spread == 0 ? 1 : 0; m_232761_(); });
            button("▶", x + w - 22, nextY, 22, () -> { spread = Math.min(spreads(), spread + 1); m_232761_(); })
                    .enabled(spread < spreads());
            nextY += 24;
        }
        addSecurityButtons();
    }

    @Override public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        // Шаблон доехал после сборки панели — перестроить её ради кнопок разворотов.
        if (passport && !navBuilt && spreads() > 0) m_232761_();
        super.m_88315_(g, mx, my, pt);
    }

    /**
     * Left empty because the verification result comes in through the constructor.
     */
    @Override protected void requestVerify() {}

    private BufferedImage placeholder(int px) {
        // Height follows the passport ratio of 460 to 640, the same ratio aspect() reports; for
        // example, px 640 gives an image 460 pixels high.
        BufferedImage img = new BufferedImage(px,
                (int) (px * 460 / 640.0), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(235, 230, 215));
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.setColor(Color.GRAY);
        g.setFont(new Font("Serif", Font.ITALIC, px / 22));
        g.drawString(L.t("Загрузка шаблона…"), px / 3, img.getHeight() / 2);
        g.dispose();
        return img;
    }

    @Override protected double aspect() {
        return passport ? 460.0 / 640.0 : 877.0 / 620.0;
    }

    @Override protected double pageUnitsW() {
        return passport ? 640.0 : 620.0;
    }

    @Override protected int contentKey() {
        // Статус входит в ключ, чтобы его смена перерисовывала страницу.
        return status + spread * 7919
                + (passport ? pass.canonical() : doc.canonical()).hashCode();
    }

    @Override protected int stampCount() {
        return passport ? pass.stamps.size() : doc.stamps.size();
    }
}
