/*
 * Draws two kinds of stamp mark onto a Graphics2D: a border-crossing stamp, and a visa sticker
 * with guilloche, microtext, data rows, emblem and hologram. A separate pass, grunge, fades random
 * spots of an already rendered BufferedImage. Both drawing methods accept a null or partly empty
 * StampRef and fill the gaps with defaults such as today's date, direction 1 and category 0.
 * Curved text, font fitting and the star come from StampRenderer, and microtext and the hologram
 * come from Security. Text taken from the StampModel is trimmed and upper-cased through up.
 */
package ru.selroro.client.render;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Random;

import ru.selroro.L;
import ru.selroro.model.DocModel;
import ru.selroro.model.StampModel;

final class Marks {
    private Marks() {}
    /**
     * Upper-casing uses this fixed locale, so the result does not depend on the JVM's default
     * locale.
     */
    private static final Locale RU = new Locale("ru", "RU");

    /**
     * A null becomes an empty string, so callers can concatenate or measure the result without
     * null checks; " abc " becomes "ABC".
     */
    private static String up(String s) { return s == null ? "" : s.trim().toUpperCase(RU); }
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    /**
     * The current date is formatted as two-digit day, two-digit month and four-digit year,
     * separated by dots.
     */
    private static String today() { return LocalDate.now().format(DATE); }

    /**
     * Measures with the font already set on g, so the font must be chosen before calling. The x
     * start is cx minus half the text width; baseline is the y of the text's baseline.
     */
    private static void centered(Graphics2D g, String s, double cx, double baseline) {
        FontMetrics fm = g.getFontMetrics();
        g.drawString(s, (float) (cx - fm.stringWidth(s) / 2.0), (float) baseline);
    }

    // ---------- Пограничный штамп въезда/выезда ----------
    static void border(Graphics2D g, StampModel m, BufferedImage img, double w, double h, Color ink, DocModel.StampRef ref) {
        // Any dir other than 2, including a missing one, is drawn as an entry. cat indexes
        // CATEGORIES_SHORT, so it must lie inside that array.
        int dir = ref == null || ref.dir == 0 ? 1 : ref.dir;
        String date = ref == null || ref.date.isEmpty() ? today() : ref.date;
        int cat = ref == null ? 0 : ref.cat;
        String dirRu = dir == 2 ? L.t("ВЫЕЗД") : L.t("ВЪЕЗД");
        String dirEn = dir == 2 ? "EXIT · DEPARTURE" : "ENTRY · ARRIVAL";
        // The 0.92 alpha composite is not reset here, so it also applies to whatever g draws after
        // this method.
        g.setComposite(AlphaComposite.SrcOver.derive(0.92f));
        g.setColor(ink);

        // Only exact equality of w and h selects the round layout; every other proportion gets the
        // rectangle.
        if (w == h) { // квадратная область: круглый штамп
            // Outer ring inset 10, inner ring radius 98, text arcs at radius 112. For w = 260 the
            // outer ring has radius 120, so the text runs between the two rings.
            double c = w / 2.0;
            g.setStroke(new BasicStroke(7f));
            g.draw(new Ellipse2D.Double(10, 10, w - 20, h - 20));
            g.setStroke(new BasicStroke(2.2f));
            g.draw(new Ellipse2D.Double(c - 98, c - 98, 196, 196));
            g.setFont(new Font("SansSerif", Font.BOLD, 17));
            // The top label falls back to the organisation when it is empty; the lower arc joins
            // the bottom label with the short category name.
            StampRenderer.arc(g, up(m.top.isEmpty() ? m.org : m.top), c, c, 112, true);
            g.setFont(new Font("SansSerif", Font.BOLD, 14));
            StampRenderer.arc(g, up(m.bottom) + " · " + L.t(DocModel.StampRef.CATEGORIES_SHORT[cat]), c, c, 112, false);
            // Vertical stack below the arrow: date baseline at c+9, rule at c+20, direction word
            // at c+44.
            arrow(g, c - 30, c - 62, 60, 22, dir);   // стрелка в/вне
            g.setFont(new Font("Monospaced", Font.BOLD, 25));
            centered(g, date, c, c + 9);             // дата крупно
            g.fill(new Rectangle2D.Double(c - 70, c + 20, 140, 2));
            g.setFont(new Font("SansSerif", Font.BOLD, 16));
            centered(g, dirRu, c, c + 44);
        } else { // иначе прямоугольный штамп
            g.setStroke(new BasicStroke(7f));
            // Two rounded frames, inset 8 and 20, give the doubled border; content keeps a left
            // margin of 34.
            g.draw(new RoundRectangle2D.Double(8, 8, w - 16, h - 16, 26, 26));
            g.setStroke(new BasicStroke(2f));
            g.draw(new RoundRectangle2D.Double(20, 20, w - 40, h - 40, 16, 16));
            String country = up(m.top.isEmpty() ? m.org : m.top);
            // The country is fitted to the width inside the frames, w−70, with font sizes from 24
            // down to 12.
            g.setFont(StampRenderer.fit(g, country, w - 70, 24, 12, Font.BOLD));
            centered(g, country, w / 2.0, 52);
            g.fill(new Rectangle2D.Double(32, 62, w - 64, 2.5));

            arrow(g, 34, 84, 66, 30, dir);
            g.setFont(new Font("SansSerif", Font.BOLD, 13));
            g.drawString(dirRu, 34, 136);
            g.setFont(new Font("SansSerif", Font.PLAIN, 8));
            g.drawString(dirEn, 34, 147);

            g.setFont(new Font("Monospaced", Font.BOLD, 34));
            FontMetrics fm = g.getFontMetrics();
            // The date is right-aligned so that it ends at w−34, mirroring the left margin of 34.
            g.drawString(date, (float) (w - 34 - fm.stringWidth(date)), 124);
            g.fill(new Rectangle2D.Double(32, 156, w - 64, 2));

            String cp = up(m.bottom);
            String catLabel = L.t(DocModel.StampRef.CATEGORIES_SHORT[cat]);
            // The checkpoint text gets only w−140 of width, leaving room for the category label
            // that is right-aligned on the same baseline, 176.
            g.setFont(StampRenderer.fit(g, cp, w - 140, 14, 8, Font.BOLD));
            g.drawString(cp, 34, 176);
            g.setFont(new Font("SansSerif", Font.BOLD, 13));
            fm = g.getFontMetrics();
            g.drawString(catLabel, (float) (w - 34 - fm.stringWidth(catLabel)), 176);
        }
    }

    /**
     * Fills an arrow, with a 5-px bar at the end it points to. For dir 1, x=34 and w=66, the shaft
     * runs from 34 to 76, the head tip is at 90 and the bar covers 95–100. dir 2 mirrors this to
     * point left.
     */
    private static void arrow(Graphics2D g, double x, double y, double w, double h, int dir) {
        Path2D.Double p = new Path2D.Double();
        double my = y + h / 2;
        g.fill(new Rectangle2D.Double(dir == 2 ? x : x + w - 5, y - 2, 5, h + 4)); // перекладина
        // ax0 is the tail and ax1 the tip. The head is 14 long and ±11 high; the shaft is ±4
        // around the mid-line my.
        double ax0 = dir == 2 ? x + w : x, ax1 = dir == 2 ? x + 10 : x + w - 10;
        p.moveTo(ax0, my - 4); p.lineTo(dir == 2 ? ax1 + 14 : ax1 - 14, my - 4);
        p.lineTo(dir == 2 ? ax1 + 14 : ax1 - 14, my - 11);
        p.lineTo(ax1, my);
        p.lineTo(dir == 2 ? ax1 + 14 : ax1 - 14, my + 11);
        p.lineTo(dir == 2 ? ax1 + 14 : ax1 - 14, my + 4);
        p.lineTo(ax0, my + 4); p.closePath();
        g.fill(p);
    }

    // ---------- Эффект потёртого оттиска (поверх готового штампа) ----------
    static void grunge(BufferedImage img, long seed) {
        // The same seed always gives the same wear pattern. Spot count is w*h/90, e.g. 666 for a
        // 300×200 image. Images under 90 pixels get none.
        Random rnd = new Random(seed);
        int w = img.getWidth(), h = img.getHeight();
        int spots = (w * h) / 90;
        for (int i = 0; i < spots; i++) {
            int x = rnd.nextInt(w), y = rnd.nextInt(h);
            int a = img.getRGB(x, y) >>> 24;
            // Spots are only centred on pixels with some ink, so empty areas are left alone.
            if (a == 0) continue;
            // A radius of 1 or 2 affects a 3×3 or 5×5 square, clipped to the image bounds.
            int r = 1 + rnd.nextInt(2);
            for (int dx = -r; dx <= r; dx++) for (int dy = -r; dy <= r; dy++) {
                int px = x + dx, py = y + dy;
                if (px < 0 || py < 0 || px >= w || py >= h) continue;
                int c = img.getRGB(px, py);
                // Each alpha is scaled by a random 0.25–0.75 while RGB is kept. Overlapping spots
                // fade the same pixel again.
                int na = (int) ((c >>> 24) * (0.25 + rnd.nextDouble() * 0.5)); // стираем пигмент
                img.setRGB(px, py, (na << 24) | (c & 0x00FFFFFF));
            }
        }
    }

    // ---------- Виза: наклейка, защитная рамка + эмблема + голограмма ----------
    static void visa(Graphics2D g, StampModel m, BufferedImage img, double w, double h, Color ink, DocModel.StampRef ref) {
        // Defaults: validity starts today and ends 30 days later, and the number is "V00000000".
        // The number also seeds the hologram, so equal numbers give identical holograms.
        String from = ref == null || ref.date.isEmpty() ? today() : ref.date;
        String until = ref == null || ref.until.isEmpty() ? LocalDate.now().plusDays(30).format(DATE) : ref.until;
        String num = ref == null || ref.num.isEmpty() ? "V00000000" : ref.num;
        int cat = ref == null ? 0 : ref.cat;
        // Pale tints of the ink for the background gradient and the guilloche lines; see mixWhite
        // for the blend.
        Color light = mixWhite(ink, 0.88f), mid = mixWhite(ink, 0.65f);

        RoundRectangle2D.Double sticker = new RoundRectangle2D.Double(2, 2, w - 4, h - 4, 14, 14);
        g.setPaint(new GradientPaint(0, 0, mixWhite(ink, 0.93f), (float) w, (float) h, light));
        g.fill(sticker);

        // защитная сетка (гильош), клипуем по наклейке
        Shape old = g.getClip(); g.clip(sticker);
        g.setColor(new Color(mid.getRed(), mid.getGreen(), mid.getBlue(), 70));
        g.setStroke(new BasicStroke(0.8f));
        // 22 wavy lines, 12 px apart starting at y=8, each sampled every 4 px. Two sine terms of
        // amplitude 6 and 3, phase-shifted per line, keep neighbouring lines from running
        // parallel.
        for (int j = 0; j < 22; j++) {
            Path2D.Double p = new Path2D.Double();
            for (int x = 0; x <= w; x += 4) {
                double y = 8 + j * 12 + 6 * Math.sin(x / 26.0 + j * 0.7) + 3 * Math.sin(x / 7.0 + j);
                if (x == 0) p.moveTo(x, y); else p.lineTo(x, y);
            }
            g.draw(p);
        }
        g.setClip(old);

        g.setColor(ink);
        g.setStroke(new BasicStroke(2.5f));
        g.draw(sticker);
        // Microtext runs just inside the 2.5-px outline; Security.microBorder changes font and
        // color, so color is set again right after.
        Security.microBorder(g, 9, 9, w - 18, h - 18, "VISA · " + up(m.org), new Color(ink.getRed(), ink.getGreen(), ink.getBlue(), 150));

        // шапка
        g.setColor(ink);
        g.setFont(new Font("Serif", Font.BOLD, 34));
        g.drawString("VISA", 22, 50);
        g.setFont(new Font("Serif", Font.BOLD, 14));
        g.drawString(L.t("ВИЗА"), 24, 68);
        String country = up(m.top.isEmpty() ? m.org : m.top);
        // The country is fitted to w−190 so it clears the VISA heading on the left, then
        // right-aligned at w−22.
        g.setFont(StampRenderer.fit(g, country, w - 190, 17, 9, Font.BOLD));
        FontMetrics fm = g.getFontMetrics();
        g.drawString(country, (float) (w - 22 - fm.stringWidth(country)), 42);

        // поля
        double y = 98;
        row(g, L.t("ТИП / TYPE"), L.t(DocModel.StampRef.CATEGORIES[cat]).toUpperCase(RU), 22, y, ink);
        row(g, L.t("НОМЕР / No."), num, 220, y, new Color(170, 30, 30));
        y += 44;
        row(g, L.t("С / FROM"), from, 22, y, ink);
        row(g, L.t("ПО / UNTIL"), until, 220, y, ink);
        y += 44;
        row(g, L.t("ВЫДАНА / ISSUED BY"), up(m.bottom.isEmpty() ? m.org : m.bottom), 22, y, ink);

        // изображение (если есть), иначе заглушка: круг со звездой
        double ex = w - 164, ey = h - 80, es = 58;
        if (img != null) {
            // Scales to fit the 58-px box while keeping proportions, then centres it. A 116×58
            // image gets s=0.5, is drawn 58×29 and is shifted down 14.5.
            double s = Math.min(es / img.getWidth(), es / img.getHeight());
            g.setComposite(AlphaComposite.SrcOver.derive(0.85f));
            g.drawImage(img, (int) (ex + (es - img.getWidth() * s) / 2), (int) (ey + (es - img.getHeight() * s) / 2),
                    (int) (img.getWidth() * s), (int) (img.getHeight() * s), null);
            // Back to full-opacity drawing before the hologram.
            g.setComposite(AlphaComposite.SrcOver);
        } else {
            g.setColor(new Color(ink.getRed(), ink.getGreen(), ink.getBlue(), 120));
            g.setStroke(new BasicStroke(2f));
            g.draw(new Ellipse2D.Double(ex + 6, ey + 6, es - 12, es - 12));
            StampRenderer.star(g, ex + es / 2, ey + es / 2, 20);
        }
        Security.hologram(g, w - 84, h - 68, 58, 44, num.hashCode());
    }

    /**
     * Draws a small translucent label and, 21 px lower, the value in near-black, fitted to 190 px
     * so it stays inside the 198-px column spacing.
     */
    private static void row(Graphics2D g, String label, String value, double x, double y, Color ink) {
        g.setColor(new Color(ink.getRed(), ink.getGreen(), ink.getBlue(), 170));
        g.setFont(new Font("SansSerif", Font.PLAIN, 10));
        g.drawString(label, (float) x, (float) y);
        g.setColor(new Color(30, 30, 36));
        g.setFont(StampRenderer.fit(g, value, 190, 19, 10, Font.BOLD));
        g.drawString(value, (float) x, (float) (y + 21));
    }

    /**
     * Moves each channel a fraction t toward white: t=0 keeps c, t=1 gives white. (0,0,128) at
     * t=0.5 becomes (127,127,191) after truncation.
     */
    private static Color mixWhite(Color c, float t) {
        return new Color((int) (c.getRed() + (255 - c.getRed()) * t),
                (int) (c.getGreen() + (255 - c.getGreen()) * t),
                (int) (c.getBlue() + (255 - c.getBlue()) * t));
    }
}
