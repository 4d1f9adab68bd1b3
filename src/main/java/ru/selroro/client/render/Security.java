/*
 * Draws document security features onto a Graphics2D: a microtext border, a bar strip with its
 * code, a rainbow hologram ellipse, and a UV view of page shapes. seed turns a code string into a
 * long, so the strip and the UV fibres repeat exactly for the same code; the hologram takes its
 * seed directly. Clip, transform and composite are saved and restored wherever these methods
 * narrow or rotate them. Font, color, stroke and paint are left as last set, so callers set their
 * own before drawing on.
 */
package ru.selroro.client.render;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.util.Random;

import ru.selroro.L;

/**
 * Защитные элементы документов:
 *  • микротекст по рамке;
 *  • полоса штрихов по коду привязки (детерминирована по коду);
 *  • голограмма: радужная заливка + волны и лучи, клипнутые эллипсом;
 *  • УФ-слой.
 */
public final class Security {
    private Security() {}

    /**
     * Polynomial string hash with multiplier 31 over a large starting constant, wrapping on
     * overflow. Null and empty codes both give the starting constant.
     */
    static long seed(String code) {
        long h = 1125899906842597L;
        if (code != null) for (char c : code.toCharArray()) h = 31 * h + c;
        return h;
    }

    /** Микротекст по периметру прямоугольника. */
    public static void microBorder(Graphics2D g, double x, double y, double w, double h, String text, Color c) {
        Font f = new Font(Font.SANS_SERIF, Font.PLAIN, 3).deriveFont(3.1f);
        g.setFont(f); g.setColor(c);
        FontMetrics fm = g.getFontMetrics();
        String unit = text + " · ";
        // The line is built until it spans the longer side plus one more unit, so every edge is
        // fully covered; the clip cuts the excess.
        int uw = Math.max(1, fm.stringWidth(unit));
        StringBuilder sb = new StringBuilder();
        while (fm.stringWidth(sb.toString()) < Math.max(w, h) + uw) sb.append(unit);
        String line = sb.toString();
        Shape oldClip = g.getClip();
        AffineTransform old = g.getTransform();
        // Clip extends 1 px beyond the rectangle so glyphs on the edges are not cut.
        g.clip(new Rectangle2D.Double(x - 1, y - 1, w + 2, h + 2));
        g.drawString(line, (float) x, (float) (y + 2.6));          // верх
        g.drawString(line, (float) x, (float) (y + h - 0.4));      // низ
        // A quarter turn about the top-left corner makes text run down the left edge. A baseline
        // 0.4 above y in rotated space puts glyphs just inside the edge. The transform is reset
        // before the right edge so the rotations don't add up.
        g.rotate(Math.PI / 2, x, y);
        g.drawString(line, (float) x, (float) (y - 0.4));          // лево
        g.setTransform(old);
        g.rotate(Math.PI / 2, x + w, y);
        g.drawString(line, (float) (x + w), (float) (y + 2.6));    // право
        g.setTransform(old);
        g.setClip(oldClip);
    }

    /**
     * Голограмма: радужная заливка эллипса, поверх — концентрические волны и лучи,
     * строго клипнутые эллипсом, и светлая кромка.
     */
    public static void hologram(Graphics2D g, double x, double y, double w, double h, long seed) {
        Composite oc = g.getComposite();
        Shape oldClip = g.getClip();
        Ellipse2D.Double shape = new Ellipse2D.Double(x, y, w, h);

        // The five-stop rainbow runs diagonally from top-left to bottom-right at 0.42 opacity.
        g.setComposite(AlphaComposite.SrcOver.derive(0.42f));
        g.setPaint(new LinearGradientPaint((float) x, (float) y, (float) (x + w), (float) (y + h),
                new float[]{0f, .25f, .5f, .75f, 1f},
                new Color[]{new Color(120, 220, 255), new Color(255, 160, 230),
                        new Color(255, 245, 160), new Color(150, 255, 190), new Color(150, 170, 255)}));
        g.fill(shape);

        // всё поверх — только внутри фольги
        g.clip(shape);
        g.setComposite(AlphaComposite.SrcOver.derive(0.35f));
        g.setColor(Color.WHITE);
        g.setStroke(new BasicStroke(0.5f));
        Random rnd = new Random(seed);
        double cx = x + w / 2, cy = y + h / 2;
        for (int i = 0; i < 14; i++) {                       // концентрические волны
            // Radii step by max(w,h)/26, reaching about 0.54 of the larger side. The seed only
            // shifts each circle left by up to 20% of its radius.
            double rr = (i + 1) * Math.max(w, h) / 26.0;
            g.draw(new Ellipse2D.Double(cx - rr * (1 + .2 * rnd.nextDouble()), cy - rr, rr * 2, rr * 2));
        }
        for (int i = 0; i < 24; i++) {                       // радиальные блики
            // 24 rays, 15° apart. They are as long as w and h, so they always reach past the
            // ellipse and are cut by the clip.
            double a = i * Math.PI / 12;
            g.draw(new Line2D.Double(cx, cy, cx + Math.cos(a) * w, cy + Math.sin(a) * h));
        }
        g.setClip(oldClip);

        // край фольги поверх
        g.setComposite(AlphaComposite.SrcOver.derive(0.55f));
        g.setColor(new Color(255, 255, 255));
        g.setStroke(new BasicStroke(0.6f));
        g.draw(shape);
        g.setComposite(oc);
    }

    /** Полоса штрихов, зависящая от кода, и сам код у правого края. */
    public static void codeStrip(Graphics2D g, double x, double y, double w, String code, Color ink) {
        // No code means no strip and no text.
        if (code == null || code.isEmpty()) return;
        Random rnd = new Random(seed(code));
        double bx = x;
        g.setColor(ink);
        // Bars fill the first 62% of the width. Bar widths are 0.6, 1.2 or 1.8 and gaps 0.6 or
        // 1.3, all fixed by the code's seed.
        while (bx < x + w * 0.62) {
            double bw = 0.6 + rnd.nextInt(3) * 0.6;
            g.fill(new Rectangle2D.Double(bx, y, bw, 12));
            bx += bw + 0.6 + rnd.nextInt(2) * 0.7;
        }
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 9));
        FontMetrics fm = g.getFontMetrics();
        // The code is right-aligned to end at x+w, with baseline 10 below the strip top.
        g.drawString(code, (float) (x + w - fm.stringWidth(code)), (float) (y + 10));
    }

    /**
     * УФ-слой: тёмный фон на каждой странице; при valid=true — светящиеся волокна,
     * код привязки в шахматном порядке и эмблема; при valid=false — надпись об отсутствии УФ-признаков.
     */
    public static void uv(Graphics2D g, Shape[] pages, String code, boolean valid, Runnable emblem) {
        Composite oc = g.getComposite();
        Shape oldClip = g.getClip();

        for (Shape page : pages) {
            // Each page starts from the original clip, so pages are clipped one by one rather than
            // to their overlap.
            g.setClip(oldClip);
            g.clip(page);
            g.setComposite(AlphaComposite.SrcOver.derive(0.88f));
            Rectangle2D b = page.getBounds2D();
            g.setPaint(new GradientPaint((float) b.getX(), (float) b.getY(), new Color(30, 14, 64),
                    (float) b.getMaxX(), (float) b.getMaxY(), new Color(14, 8, 36)));
            g.fill(b);
            // Without validity the page only gets the dark fill; fibres and code are skipped.
            if (!valid) continue;

            // The page's x position is mixed into the seed, so pages at different x get different
            // fibres; pages with the same x repeat the pattern.
            Random rnd = new Random(seed(code) ^ (long) (b.getX() * 31));
            g.setStroke(new BasicStroke(0.7f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            Color[] fib = {new Color(120, 255, 200), new Color(255, 120, 220),
                    new Color(140, 200, 255), new Color(255, 240, 120)};
            for (int i = 0; i < 70; i++) {                       // волокна
                double fx = b.getX() + rnd.nextDouble() * b.getWidth();
                double fy = b.getY() + rnd.nextDouble() * b.getHeight();
                Path2D.Double p = new Path2D.Double();
                p.moveTo(fx, fy);
                // Each fibre is 5–14 long, bent by a control point 0.8 rad off its direction at
                // 60% length, with its own opacity of 0.55–0.95.
                double a = rnd.nextDouble() * Math.PI * 2, len = 5 + rnd.nextDouble() * 9;
                p.quadTo(fx + Math.cos(a + .8) * len * .6, fy + Math.sin(a + .8) * len * .6,
                        fx + Math.cos(a) * len, fy + Math.sin(a) * len);
                g.setComposite(AlphaComposite.SrcOver.derive(0.55f + rnd.nextFloat() * 0.4f));
                g.setColor(fib[rnd.nextInt(fib.length)]);
                g.draw(p);
            }
            // код привязки в шахматном порядке
            if (code != null && !code.isEmpty()) {
                AffineTransform old = g.getTransform();
                g.setComposite(AlphaComposite.SrcOver.derive(0.16f));
                g.setColor(new Color(160, 255, 230));
                g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 9));
                // The grid starts before and ends past the bounds, so the page stays covered after
                // the −18° tilt. Rows are 52 apart, columns 120, and odd rows are shifted 60 to
                // make the staggered pattern.
                g.rotate(Math.toRadians(-18), b.getCenterX(), b.getCenterY());
                int row = 0;
                for (double yy = b.getY() - 40; yy < b.getMaxY() + 40; yy += 52, row++)
                    for (double xx = b.getX() - 80; xx < b.getMaxX() + 40; xx += 120)
                        g.drawString(code, (float) (xx + (row % 2) * 60), (float) yy);
                g.setTransform(old);
            }
        }
        g.setClip(oldClip);
        // The emblem runs once, after the per-page clip is removed, and only for valid documents.
        if (valid && emblem != null) { g.setComposite(AlphaComposite.SrcOver.derive(0.85f)); emblem.run(); }
        g.setComposite(oc);

        if (!valid) {
            g.setColor(new Color(255, 120, 120, 200));
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 14));
            // pages must not be empty. The message is centred over the union of the first and last
            // page bounds and drawn with the caller's composite.
            Rectangle2D b = pages[pages.length - 1].getBounds2D();
            String s = L.t("УФ-признаки не обнаружены");
            FontMetrics fm = g.getFontMetrics();
            Rectangle2D all = pages[0].getBounds2D().createUnion(b);
            g.drawString(s, (float) (all.getCenterX() - fm.stringWidth(s) / 2.0), (float) all.getCenterY());
        }
    }

    public static Color uvGlow() { return new Color(120, 255, 210); }
}
