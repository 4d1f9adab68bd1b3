package ru.selroro.client.ui;

import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import ru.selroro.L;

/**
 * Base for every SelroRo screen: the shared backdrop, a typed widget factory,
 * and a self-fading toast shown via {@link #ok}/{@link #error}/{@link #info}.
 */
public abstract class UiScreen extends Screen {

    protected UiScreen(Component title) {
        super(title);
    }

    /** Add a {@link UiButton}. Primary styling is opt-in via {@link UiButton#primary()}. */
    protected UiButton button(String label, int x, int y, int w, int h, Runnable action) {
        return this.m_142416_(new UiButton(x, y, w, h, label, action));
    }

    protected UiButton button(String label, int x, int y, int w, Runnable action) {
        return button(label, x, y, w, 20, action);
    }

    /** Add a {@link UiField} with bounded length. */
    protected UiField field(int x, int y, int w, String hint, String value, int max, Consumer<String> onChange) {
        // Every field made here is 18px tall.
        UiField f = new UiField(this.f_96547_, x, y, w, 18, hint);
        f.m_94199_(max);
        f.m_94144_(value == null ? "" : value);
        if (onChange != null) f.m_94151_(onChange);
        return this.m_142416_(f);
    }

    // ===== toast =====

    private String toast = "";
    private int toastColor = Ui.TEXT;
    private long toastAt;

    public void toast(String text, int color) {
        this.toast = text == null ? "" : L.t(text);
        this.toastColor = color;
        this.toastAt = System.currentTimeMillis();
    }

    public void ok(String text) { toast(text, Ui.OK); }
    public void error(String text) { toast(text, Ui.ERR); }
    public void info(String text) { toast(text, Ui.TEXT_DIM); }

    /** Draw the active toast: it fades in, then fades out between 5s and 6s. */
    protected void renderToast(GuiGraphics g) {
        // Subclasses must call this every frame. The toast is cleared here, and only once more
        // than 6000 ms have passed.
        if (toast.isEmpty()) return;
        long t = System.currentTimeMillis() - toastAt;
        if (t > 6000) { toast = ""; return; }
        // Alpha rises over the first 150 ms, holds at 1, then falls linearly after 5000 ms. At t =
        // 5500 it is 0.5.
        float a = t < 150 ? t / 150f : (t > 5000 ? 1f - (t - 5000) / 1000f : 1f);
        // Keeps the text within the screen width minus 60. The box adds 24px: the dot plus
        // padding.
        String s = Ui.ellipsize(this.f_96547_, toast, this.f_96543_ - 60);
        int w = this.f_96547_.m_92895_(s) + 24;
        int h = 18;
        int x = (this.f_96543_ - w) / 2;
        // The toast slides up 6px while it fades in during the first 150 ms, then stays put.
        int y = this.f_96544_ - h - 8 + (int) ((1f - Math.min(1f, t / 150f)) * 6);
        Ui.round(g, x, y, w, h, Ui.alpha(0xF0151923, a));
        Ui.outline(g, x, y, w, h, Ui.alpha(toastColor, 0.6f * a));
        g.m_280509_(x + 7, y + 7, x + 11, y + 11, Ui.alpha(toastColor, a));
        // Text alpha never drops below 0.05, even when a is near zero.
        g.m_280056_(this.f_96547_, s, x + 15, y + 5, Ui.alpha(Ui.TEXT, Math.max(0.05f, a)), false);
    }

    @Override
    public void m_280273_(GuiGraphics g) {
        Ui.background(g, this.f_96543_, this.f_96544_);
    }

    /** Consistent screen header (accent bar, title and optional muted subtitle to its right). */
    protected void header(GuiGraphics g, String title, String subtitle, int x, int y) {
        g.m_280509_(x, y + 1, x + 3, y + 9, Ui.ACCENT);
        g.m_280056_(this.f_96547_, title, x + 8, y + 1, Ui.TEXT, false);
        if (subtitle != null && !subtitle.isEmpty())
            g.m_280056_(this.f_96547_, subtitle, x + 14 + this.f_96547_.m_92895_(title), y + 1, Ui.MUTED, false);
    }

    @Override
    public boolean m_7043_() { return false; }
}
