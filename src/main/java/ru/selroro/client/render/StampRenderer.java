/*
 * Draws stamps and seals from a StampModel into new ARGB images at a requested pixel width. Each
 * render path picks a design size in points, creates the output image, sets quality hints and
 * scales the Graphics2D by widthPx divided by the design width, so all later drawing uses design
 * coordinates. Seals go through the three-argument render, which dispatches by shape to
 * image-only, rectangle or circle drawing. The rectangle and circle paths share drawCenter, which
 * draws an image, up to four text lines, or a star. Other kinds pass the scaled graphics to Marks,
 * and border stamps then get a Marks.grunge pass on the finished pixels.
 */
package ru.selroro.client.render;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ru.selroro.model.DocModel;
import ru.selroro.model.StampModel;

/**
 * Renders stamps/seals from StampModel.
 *
 * <p>Three layout kinds:
 * <ul>
 *   <li>kind 0 — seal, design size depends on shape (circle/oval/rect/custom image)</li>
 *   <li>kind 1 — border frame (300x300 or 340x200)</li>
 *   <li>kind 2 — visa stamp (420x260)</li>
 * </ul>
 * All kinds are drawn at the requested pixel width, scaled from design points.
 * Kinds 1-2 also take an optional {@link DocModel.StampRef}.
 */
public final class StampRenderer {
    private StampRenderer() {}

    /**
     * Used by up() so upper-casing follows Russian rules whatever the JVM default locale is.
     */
    private static final Locale RU = new Locale("ru", "RU");

    /** Design-space (width,height) in points for each shape/kind. */
    public static double[] designSize(int shape) {
        switch (shape) {
            case StampModel.SHAPE_OVAL: return new double[]{340, 240};   // oval
            case StampModel.SHAPE_RECT: return new double[]{340, 210};   // rect
            case StampModel.SHAPE_IMAGE: return new double[]{300, 300};   // image (custom)
            // Covers SHAPE_CIRCLE and any unrecognised shape value.
            default:return new double[]{300, 300};   // circle
        }
    }

    /** Design size for an arbitrary StampModel, honoring its kind. */
    public static double[] designSize(StampModel m) {
        // Kind is checked before shape. A border stamp with a circle or oval shape gets a square
        // 300x300 box. Any other border shape gets 340x200.
        if (m.kind == StampModel.KIND_VISA) return new double[]{420, 260};
        if (m.kind == StampModel.KIND_BORDER)
            return (m.shape == StampModel.SHAPE_CIRCLE || m.shape == StampModel.SHAPE_OVAL)
                    ? new double[]{300, 300} : new double[]{340, 200};
        return designSize(m.shape);
    }

    /**
     * Render a model at {@code widthPx}. For kinds 1 and 2 a
     * {@link DocModel.StampRef} may be supplied; it may be null.
     * Kind 0 ignores the ref.
     */
    public static BufferedImage render(StampModel m, BufferedImage img, int widthPx, DocModel.StampRef ref) {
        // Seals ignore the ref and use the shape-only design size.
        if (m.kind == StampModel.KIND_SEAL) return render(m, img, widthPx);
        double[] ds = designSize(m);
        // Example: widthPx 210 on a visa (420x260) gives k = 0.5 and an image height of 130.
        double k = widthPx / ds[0];
        BufferedImage out = new BufferedImage(widthPx, (int) Math.round(ds[1] * k), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        hints(g);
        g.scale(k, k);
        // Only the low 24 bits are kept, so the ink is always fully opaque.
        Color ink = new Color(m.color & 0xFFFFFF);
        if (m.kind == StampModel.KIND_VISA) {
            Marks.visa(g, m, img, ds[0], ds[1], ink, ref);
        } else {
            Marks.border(g, m, img, ds[0], ds[1], ink, ref);
            // Runs on the output pixels after the border is drawn. With a null ref the int passed
            // is just the id hash. Otherwise it is mixed with the ref's date hash and x, so
            // different placements of one stamp vary.
            Marks.grunge(out, m.id.hashCode() ^ (ref == null ? 0 : ref.date.hashCode() * 31 + ref.x));
        }
        g.dispose();
        return out;
    }

    /** Package-level access to arc text drawing. */
    static void arc(Graphics2D g, String text, double cx, double cy, double r, boolean top) {
        arcText(g, text, cx, cy, r, top);
    }

    /** Render a model to an ARGB image at {@code widthPx} pixels wide. */
    public static BufferedImage render(StampModel m, BufferedImage img, int widthPx) {
        // Uses only the shape, not the kind, so this overload always lays out as a seal.
        double[] ds = designSize(m.shape);
        double k = widthPx / ds[0];
        int w = widthPx, h = (int) Math.round(ds[1] * k);
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        hints(g);
        g.scale(k, k);
        // Everything drawn on a seal is laid down at 90% opacity.
        g.setComposite(AlphaComposite.SrcOver.derive(0.9f));

        Color ink = new Color(m.color & 0xFFFFFF);
        g.setColor(ink);

        if (m.shape == StampModel.SHAPE_IMAGE) {
            // full custom image, no frame/text
            drawImageOnly(g, img, ds[0], ds[1]);
        } else if (m.shape == StampModel.SHAPE_RECT) {
            drawRect(g, m, img, ds[0], ds[1], ink);
        } else {
            // These three steps map the 300x300 circle design into the shape's box. For an oval
            // (340x240), x is scaled by 340/300 and y by 0.8, so the rings become ellipses centred
            // at (170,120).
            g.translate(ds[0] / 2, ds[1] / 2);
            g.scale(ds[0] / 300.0, ds[1] / 300.0);
            g.translate(-150, -150);
            drawCircle(g, m, img, ink);
        }
        g.dispose();
        return out;
    }

    static void hints(Graphics2D g) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
    }

    /* ---- image-only ---- */
    private static void drawImageOnly(Graphics2D g, BufferedImage img, double w, double h) {
        if (img == null) {
            // With no image, a dashed rounded frame is drawn as a placeholder.
            g.setStroke(new BasicStroke(3f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[]{9, 7}, 0));
            g.draw(new RoundRectangle2D.Double(20, 20, w - 40, h - 40, 24, 24));
            return;
        }
        // Fits the image inside the box while keeping its aspect ratio, then centres it. Example:
        // 600x300 in 300x300 gives s = 0.5, so 300x150 is drawn at y = 75.
        double s = Math.min(w / img.getWidth(), h / img.getHeight());
        double iw = img.getWidth() * s, ih = img.getHeight() * s;
        g.drawImage(img, (int) Math.round((w - iw) / 2), (int) Math.round((h - ih) / 2),
                (int) Math.round(iw), (int) Math.round(ih), null);
    }

    /* ========== CIRCLE seal, radius 143, centre (150,150) ========== */
    private static void drawCircle(Graphics2D g, StampModel m, BufferedImage img, Color ink) {
        double cx = 150, cy = 150;
        g.setColor(ink);
        g.setStroke(new BasicStroke(5f));
        // Outer rings at radius 143 and 135 and an inner ring at 98. Arc text fills the band
        // between 98 and 135.
        g.draw(new Ellipse2D.Double(cx - 143, cy - 143, 286, 286));
        g.setStroke(new BasicStroke(1.6f));
        g.draw(new Ellipse2D.Double(cx - 135, cy - 135, 270, 270));
        g.setStroke(new BasicStroke(2.2f));
        g.draw(new Ellipse2D.Double(cx - 98, cy - 98, 196, 196));

        String top = up(m.top), bottom = up(m.bottom);
        // Top glyphs stand outward from their baseline at 106, and bottom glyphs hang inward from
        // their baseline at 124. Both therefore sit inside the 98–135 band.
        if (!top.isEmpty())    arcText(g, top, cx, cy, 106, true);
        if (!bottom.isEmpty()) arcText(g, bottom, cx, cy, 124, false);
        if (!top.isEmpty() || !bottom.isEmpty()) {
            // The stars sit on the horizontal axis between the top and bottom texts, and appear
            // only if some text exists.
            star(g, cx - 117, cy, 6);
            star(g, cx + 117, cy, 6);
        }
        // The 168x168 centre box fits inside the inner ring's 196 diameter.
        drawCenter(g, m, img, cx, cy, 168, 168, ink, 1.0);
    }

    /* Text placed character by character along an arc; font shrinks until it fits */
    private static void arcText(Graphics2D g, String text, double cx, double cy, double r, boolean top) {
        double size = 23;
        Font f = new Font(Font.SERIF, Font.BOLD, (int) size);
        FontMetrics fm; double total;
        for (;;) {
            f = f.deriveFont((float) size);
            fm = g.getFontMetrics(f);
            total = 0;
            for (int i = 0; i < text.length(); i++) total += fm.charWidth(text.charAt(i));
            // Shrinks by 1pt until the text spans at most 2.55 radians, or until size reaches 9.
            // At size 9 a long text may still exceed that span. Example: a width of 300 on r = 106
            // gives 2.83 rad, so the size is reduced.
            if (total / r <= 2.55 || size <= 9) break;
            size -= 1;
        }
        g.setFont(f);
        double theta = total / r;
        // Top text is centred on -π/2 (the top, since y points down) and advances by increasing
        // angle. Bottom text is centred on π/2 and advances by decreasing angle, so both read left
        // to right.
        double a0 = top ? (-Math.PI / 2 - theta / 2) : (Math.PI / 2 + theta / 2);
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            double w = fm.charWidth(ch);
            double step = w / r;
            // Each glyph is placed at the middle of its own angular slot.
            double a = top ? a0 + step / 2 : a0 - step / 2;
            double x = cx + r * Math.cos(a), y = cy + r * Math.sin(a);
            AffineTransform old = g.getTransform();
            g.translate(x, y);
            // Makes each baseline tangent to the circle. Top glyphs point away from the centre,
            // and bottom glyphs point toward it so they read upright.
            g.rotate(top ? a + Math.PI / 2 : a - Math.PI / 2);
            g.drawString(String.valueOf(ch), (float) (-w / 2), 0f);
            // Restoring the transform keeps each glyph's translate and rotate from compounding.
            g.setTransform(old);
            a0 = top ? a0 + step : a0 - step;
        }
    }

    /* ========== RECT ========== */
    private static void drawRect(Graphics2D g, StampModel m, BufferedImage img, double w, double h, Color ink) {
        g.setColor(ink);
        g.setStroke(new BasicStroke(5f));
        g.draw(new RoundRectangle2D.Double(6, 6, w - 12, h - 12, 26, 26));
        g.setStroke(new BasicStroke(1.8f));
        g.draw(new RoundRectangle2D.Double(16, 16, w - 32, h - 32, 18, 18));

        String top = up(m.top), bottom = up(m.bottom);
        // topY and botY bound the free band left for the centre. Each header text and its rule
        // line narrow that band.
        double topY = 20;
        double botY = h - 20;
        if (!top.isEmpty()) {
            Font f = fit(g, top, w - 70, 26, 10, Font.BOLD);
            g.setFont(f);
            FontMetrics fm = g.getFontMetrics();
            g.drawString(top, (float) ((w - fm.stringWidth(top)) / 2), (float) (topY + 8 + fm.getAscent() * 0.85));
            topY += fm.getHeight() + 6;
            g.setStroke(new BasicStroke(1.4f));
            g.draw(new Line2D.Double(30, topY + 4, w - 30, topY + 4));
            topY += 8;
        }
        if (!bottom.isEmpty()) {
            Font f = fit(g, bottom, w - 70, 22, 10, Font.BOLD);
            g.setFont(f);
            FontMetrics fm = g.getFontMetrics();
            g.drawString(bottom, (float) ((w - fm.stringWidth(bottom)) / 2), (float) (botY - 6 - fm.getDescent()));
            botY -= fm.getHeight() + 6;
            g.setStroke(new BasicStroke(1.4f));
            g.draw(new Line2D.Double(30, botY - 2, w - 30, botY - 2));
            botY -= 6;
        }
        // The band height is clamped to at least 30, so the centre box stays positive when the
        // headers crowd it out.
        double bh = Math.max(30, botY - topY);
        drawCenter(g, m, img, w / 2, topY + bh / 2, w - 80, bh - 6, ink, 1.0);
    }

    /* ========== shared center (image / text lines / star) ========== */
    private static void drawCenter(Graphics2D g, StampModel m, BufferedImage img,
                                   double cx, double cy, double bw, double bh, Color ink, double alpha) {
        if (img != null) {
            double s = Math.min(bw / img.getWidth(), bh / img.getHeight());
            double iw = img.getWidth() * s, ih = img.getHeight() * s;
            g.drawImage(img, (int) Math.round(cx - iw / 2), (int) Math.round(cy - ih / 2),
                    (int) Math.round(iw), (int) Math.round(ih), null);
            return;
        }
        List<String> lines = new ArrayList<String>();
        // Lines are split on '|' or newline. Blank pieces are skipped and at most four lines are
        // kept.
        for (String s : m.center.split("[|\\n]")) {
            String t = up(s.trim());
            if (!t.isEmpty()) lines.add(t);
            if (lines.size() == 4) break;
        }
        g.setColor(ink);
        if (lines.isEmpty()) {
            star(g, cx, cy, Math.min(bw, bh) * 0.32);
            return;
        }
        // Example: bh 168 with 3 lines gives lineH 46, size 36 and totalH 138, so drawing starts
        // 69 above cy.
        double lineH = Math.min(46, bh / lines.size());
        double size = Math.max(10, Math.min(36, lineH * 0.85));
        double totalH = lineH * lines.size();
        double y = cy - totalH / 2;
        for (String line : lines) {
            Font f = fit(g, line, bw, size, 8, Font.BOLD);
            g.setFont(f);
            FontMetrics fm = g.getFontMetrics();
            // Vertically centres the glyph body (ascent minus descent) in its line slot.
            double baseline = y + (lineH + fm.getAscent() - fm.getDescent()) / 2;
            g.drawString(line, (float) (cx - fm.stringWidth(line) / 2), (float) baseline);
            y += lineH;
        }
    }

    /**
     * Steps down 1pt from startSize and returns the first size whose width fits. If none above
     * minSize fits, it returns minSize even when the text is still too wide.
     */
    static Font fit(Graphics2D g, String text, double maxWidth, double startSize, double minSize, int style) {
        double size = startSize;
        Font f = new Font(Font.SERIF, style, (int) Math.round(size));
        while (size > minSize) {
            f = f.deriveFont((float) size);
            if (g.getFontMetrics(f).stringWidth(text) <= maxWidth) return f;
            size -= 1;
        }
        return f.deriveFont((float) minSize);
    }

    /**
     * Ten vertices 36° apart, starting at the top, alternate between the outer radius r and the
     * inner radius 0.42r.
     */
    static void star(Graphics2D g, double cx, double cy, double r) {
        Path2D.Double p = new Path2D.Double();
        for (int i = 0; i < 10; i++) {
            double ang = -Math.PI / 2 + i * Math.PI / 5;
            double rad = (i % 2 == 0) ? r : r * 0.42;
            double x = cx + rad * Math.cos(ang), y = cy + rad * Math.sin(ang);
            if (i == 0) p.moveTo(x, y); else p.lineTo(x, y);
        }
        p.closePath();
        g.fill(p);
    }

    /**
     * Null becomes the empty string, so callers can test for missing text with isEmpty.
     */
    private static String up(String s) { return s == null ? "" : s.toUpperCase(RU); }
}
