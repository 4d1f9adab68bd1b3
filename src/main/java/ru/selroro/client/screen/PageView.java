/*
 * Fits a page rectangle of a given aspect ratio, centered, into an area, and maps between screen
 * coordinates and page coordinates normalized to 0..1000. layout must run first, because the
 * mapping and drawing methods all read x, y, w and h. draw paints the frame, and once the texture
 * is ready it stretches the texture over the same rectangle.
 */
package ru.selroro.client.screen;

import net.minecraft.client.gui.GuiGraphics;

import ru.selroro.client.PageTexture;
import ru.selroro.client.ui.Ui;

/** Листок бумаги на экране: кадр и текстура страницы. */
public final class PageView {

    public final PageTexture tex = new PageTexture();
    public int x, y, w, h;

    public void layout(int ax, int ay, int aw, int ah, double aspect) {
        // Aspect is height over width. The page tries full width first and shrinks to full height
        // if too tall: an area of 200 by 200 at aspect 1.5 gives 133 by 200.
        double ww = aw, hh = ww * aspect;
        if (hh > ah) {
            hh = ah;
            ww = hh / aspect;
        }
        // Both sides are at least 40, even if the area is smaller.
        w = Math.max(40, (int) ww);
        h = Math.max(40, (int) hh);
        x = ax + (aw - w) / 2;
        y = ay + (ah - h) / 2;
    }

    public boolean contains(double mx, double my) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /** Экранные → нормализованные 0..1000 с ограничением в границах листка. */
    public int nx(double mx) {
        // Clamped at the edges: a point 50 left of the page maps to 0, and the horizontal midpoint
        // maps to 500.
        return (int) Math.round(Math.max(0, Math.min(1, (mx - x) / w)) * 1000);
    }

    public int ny(double my) {
        return (int) Math.round(Math.max(0, Math.min(1, (my - y) / h)) * 1000);
    }

    /**
     * The inverse of nx, without clamping.
     */
    public double sx(int nx) {
        return x + nx / 1000.0 * w;
    }

    public double sy(int ny) {
        return y + ny / 1000.0 * h;
    }

    public void draw(GuiGraphics g) {
        Ui.paperFrame(g, x, y, w, h);
        if (tex.ready()) {
            g.m_280411_(tex.id(), x, y, w, h, 0.0F, 0.0F, tex.w, tex.h, tex.w, tex.h);
        }
    }

    public void close() {
        tex.close();
    }
}
