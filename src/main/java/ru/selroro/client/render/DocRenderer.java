/*
 * Draws a document model onto a fixed 620 by 877 point page, scales it to the requested pixel
 * width, and returns the image with a flag that tells whether body text was cut off. render moves
 * one vertical cursor down the page: header, title, number and date row, optional subject and
 * wrapped body, then signature cells and placed stamps. After those come the marks for issued
 * documents only, the optional UV pass and the disclaimer. Signatures arrive as packed point
 * arrays, which are split into polylines that drawStroke paints in one of several pen styles. Text
 * layout relies on wrapIndented and wrap, and stamp definitions and rasters come from the caller's
 * StampSource.
 */
package ru.selroro.client.render;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import ru.selroro.L;
import ru.selroro.model.DocModel;
import ru.selroro.model.SigStyle;
import ru.selroro.model.StampModel;

/**
 * Renders a {@link DocModel} to a BufferedImage.
 *
 * <p>Layout grid is 620x877 pt. Until the document is issued a diagonal
 * "ЧЕРНОВИК" watermark is drawn.</p>
 */
public final class DocRenderer {

    private DocRenderer() {}

    /**
     * Page size in layout points. Every coordinate in render is in these units because the
     * Graphics2D is scaled by pxWidth / W before anything is drawn.
     */
    public static final int W = 620;
    public static final int H = 877;

    /** Provides stamp definitions and raster textures for rendering. */
    public interface StampSource {
        /**
         * A null result makes drawStamps draw the dashed placeholder seal instead of the stamp.
         */
        StampModel def(String id);
        /**
         * Only called when the definition reports hasImage; otherwise StampRenderer.render
         * receives null.
         */
        BufferedImage image(String id);
    }

    /**
     * overflow is true when at least one body line did not fit above the signature band and was
     * left undrawn.
     */
    public record Result(BufferedImage image, boolean overflow) {}

    private static final Color PAPER = new Color(0xFBF8F0);
    private static final Color INK = new Color(0x1C1C22);
    private static final Color SIG_INK = new Color(0x162480);   // navy ballpoint
    private static final Color GRAY = new Color(0x78766E);

    /**
     * Plain rendering with the UV pass switched off.
     */
    public static Result render(DocModel d, StampSource src, int pxWidth) {
        return render(d, src, pxWidth, 0);
    }

    /** uvMode: 0 = обычный режим, иначе UV-подсветка; полный UV-режим только при 1 для выданного документа. */
    public static Result render(DocModel d, StampSource src, int pxWidth, int uvMode) {
        // k maps layout points to pixels. For pxWidth 1240, k is 2 and the image is round(877 * 2)
        // = 1754 px tall, so the page keeps its aspect ratio.
        double k = pxWidth / (double) W;
        int pxHeight = (int) Math.round(H * k);
        BufferedImage out = new BufferedImage(pxWidth, pxHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        StampRenderer.hints(g);
        // From here on all drawing uses page points; the scale also enlarges stroke widths and
        // font sizes.
        g.scale(k, k);

        g.setColor(PAPER);
        g.fillRect(0, 0, W, H);
        // paper frame
        g.setColor(new Color(0xCDC4B0));
        g.setStroke(new BasicStroke(1f));
        g.draw(new Rectangle2D.Double(20, 20, W - 40.0, H - 40.0));

        // ---- draft watermark ----
        if (!d.issued) {
            // The transform is saved and restored so the rotation about the page centre does not
            // leak into the layout below.
            AffineTransform old = g.getTransform();
            g.translate(W / 2.0, H / 2.0);
            g.rotate(Math.toRadians(-38));
            g.setColor(new Color(0, 0, 0, 20));
            Font f = new Font(Font.SERIF, Font.BOLD, 96);
            g.setFont(f);
            String s = L.t("ЧЕРНОВИК");
            // Horizontally centred on the rotated origin, which is the page centre.
            g.drawString(s, -g.getFontMetrics().stringWidth(s) / 2f, 30);
            g.setTransform(old);
        }

        // The text column is 520 pt wide between 50 pt margins. y is the running baseline cursor
        // that every block below advances.
        double left = 50, right = W - 50, textW = right - left;
        double y = 56;

        // ---- header: organization ----
        String org = (d.org == null || d.org.isBlank()) ? "" : d.org.trim();
        if (org.isEmpty()) {
            // серый курсивный плейсхолдер вместо шапки
            g.setColor(new Color(0x969288));
            g.setFont(new Font(Font.SERIF, Font.ITALIC, 14));
            drawCentered(g, L.t("(организация не указана)"), W / 2.0, y + 14);
            y += 24;
        } else {
            g.setColor(INK);
            Font f = new Font(Font.SERIF, Font.BOLD, 16);
            g.setFont(f);
            // The uppercased name wraps to at most two lines within 480 pt, and the second line
            // gets an ellipsis if more text remains. Each line moves y down by 19 before it is
            // drawn.
            for (String ln : wrap(g.getFontMetrics(), org.toUpperCase(new java.util.Locale("ru", "RU")), textW - 40, 2)) {
                y += 19;
                drawCentered(g, ln, W / 2.0, y);
            }
            y += 6;
        }
        g.setColor(INK);
        g.setStroke(new BasicStroke(1.2f));
        // The rule under the header is inset 60 pt on each side, and the 52 pt step after it sets
        // the title baseline.
        g.draw(new Line2D.Double(left + 60, y, right - 60, y));
        y += 52;

        // ---- title ----
        java.util.Map<java.awt.font.TextAttribute, Object> attrs = new java.util.HashMap<>();
        attrs.put(java.awt.font.TextAttribute.FAMILY, Font.SERIF);
        attrs.put(java.awt.font.TextAttribute.WEIGHT, java.awt.font.TextAttribute.WEIGHT_BOLD);
        attrs.put(java.awt.font.TextAttribute.SIZE, 25f);
        // Tracking 0.14 spreads the title's letters; Font.getFont builds the font from this
        // attribute map.
        attrs.put(java.awt.font.TextAttribute.TRACKING, 0.14f);
        g.setFont(Font.getFont(attrs));
        g.setColor(INK);
        drawCentered(g, L.t(d.title()), W / 2.0, y);
        y += 34;

        // ---- meta row ----
        g.setFont(new Font(Font.SERIF, Font.PLAIN, 13));
        // Blank or missing values are replaced by underscore blanks so the row keeps its shape. A
        // missing date is also drawn in a lighter gray.
        String num = (d.number == null || d.number.isBlank()) ? "____" : d.number.trim();
        g.setColor(INK);
        g.drawString("№ " + num, (float) left, (float) y);
        String date = (d.date == null || d.date.isBlank())
                ? "" : L.t("от ") + d.date + L.t(" г.");
        if (date.isEmpty()) {
            g.setColor(new Color(0xA09C92));
            date = L.t("от __.__.____ г.");
        }
        java.awt.FontMetrics dateFm = g.getFontMetrics();
        // The date is right-aligned by subtracting its measured width from the right margin.
        g.drawString(date, (float) (right - dateFm.stringWidth(date)), (float) y);
        y += 12;

        // ---- subject (centered italic) ----
        if (d.subject != null && !d.subject.isBlank()) {
            g.setColor(INK);
            g.setFont(new Font(Font.SERIF, Font.ITALIC, 13));
            // Subject lines wrap within 430 pt and stop at three, and the last one gets an
            // ellipsis when text is cut.
            for (String ln : wrap(g.getFontMetrics(), d.subject.trim(), textW - 90, 3)) {
                y += 17;
                drawCentered(g, ln, W / 2.0, y);
            }
            y += 4;
        }
        y += 14;

        // ---- body ----
        final double bodyBottom = H - 177; // reserve signature + disclaimer band
        // Body lines are 17.5 pt apart and must end at or above bodyBottom = 877 - 177 = 700 pt.
        // Everything below that belongs to the signatures, security marks, footer and disclaimer.
        double lineH = 17.5;
        boolean overflow = false;
        g.setColor(INK);
        Font bodyFont = new Font(Font.SERIF, Font.PLAIN, 13);
        g.setFont(bodyFont);
        java.awt.FontMetrics fm = g.getFontMetrics();
        String body = d.body == null ? "" : d.body.replace("\r", "");
        // Limit -1 keeps trailing empty strings, so blank lines at the end of the body still add
        // their spacing.
        String[] paragraphs = body.split("\n", -1);
        outer:
        for (String para : paragraphs) {
            if (para.isBlank()) {
                // A blank line adds only 0.6 of a line, 10.5 pt, as paragraph spacing.
                y += lineH * 0.6;
                continue;
            }
            // The 26 pt indent makes wrapIndented fit the first line into a narrower width,
            // matching the x offset applied when that line is drawn.
            List<String> lines = wrapIndented(fm, para.trim(), textW, 26);
            for (int i = 0; i < lines.size(); i++) {
                // The check runs before y advances, so a line is drawn only if its baseline stays
                // at or above bodyBottom. The first line that would not fit ends all remaining
                // paragraphs through the labelled break.
                if (y + lineH > bodyBottom) {
                    overflow = true;
                    break outer;
                }
                y += lineH;
                // first line of each paragraph is indented
                double x = left + (i == 0 ? 26 : 0);
                g.drawString(lines.get(i), (float) x, (float) y);
            }
        }
        if (overflow) {
            g.setColor(new Color(0xBE2828));
            g.setFont(new Font(Font.SERIF, Font.BOLD, 12));
            // The red notice sits 12 pt below bodyBottom, inside the reserved band, so the cut is
            // visible on the page as well as in Result.overflow.
            g.drawString(L.t("… текст не помещается на страницу"), (float) left, (float) (bodyBottom + 12));
        }

        // ---- signature blocks ----
        double sigY = H - 151;
        // The signature band starts at H - 151 = 726 pt.
        List<DocModel.Sig> sigs = d.sigs;
        if (sigs.isEmpty()) {
            // With no signatures, one cell is drawn from the document's own position and author.
            // The position is drawn in gray and there are no strokes.
            drawSigCell(g, left, sigY, d.position, d.author, null, true);
        } else {
            int cols = 2;
            // At most four signatures are drawn in a two-column grid. Index i goes to column i % 2
            // (270 pt apart) and row i / 2 (64 pt apart), so the fourth lands at x 320, y 790; any
            // beyond four are not shown.
            for (int i = 0; i < Math.min(4, sigs.size()); i++) {
                double x0 = left + (i % cols) * 270;
                double y0 = sigY + (i / cols) * 64;
                DocModel.Sig s = sigs.get(i);
                drawSigCell(g, x0, y0, s.position, s.name, s.strokes, false);
            }
        }

        // ---- embedded stamps on this page ----
        drawStamps(g, d.stamps, 0, W, H, src, k, d.docId);

        // The code string prefers sec and otherwise takes the first eight characters of docId,
        // uppercased; for example "a1b2c3d4e5" gives "A1B2C3D4".
        if (d.issued) {
            // микро-кайма с кодом, кодовая полоса и голограмма
            String code = d.sec.isEmpty()
                    ? (d.docId.length() >= 8 ? d.docId.substring(0, 8).toUpperCase() : d.docId)
                    : d.sec;
            ru.selroro.client.render.Security.microBorder(g, 24, 24, W - 48, H - 48,
                    "SELRORO \u00b7 " + code, new Color(0xA0967D));
            // The code strip is built from sec itself, so it is skipped when sec is empty.
            if (!d.sec.isEmpty()) {
                ru.selroro.client.render.Security.codeStrip(g, 400, H - 62, 170, d.sec, new Color(0x3C3A36));
            }
            // The hologram sits at the top-right corner and is seeded from the same code string as
            // the border text.
            ru.selroro.client.render.Security.hologram(g, W - 92, 34, 54, 40, ru.selroro.client.render.Security.seed(code));
        }

        // ---- footer with document id ----
        if (d.issued && d.docId != null && !d.docId.isEmpty()) {
            // Shows at most the first eight characters of the id, uppercased, in 8 pt type 26 pt
            // above the bottom edge.
            g.setColor(GRAY);
            g.setFont(new Font(Font.SERIF, Font.PLAIN, 8));
            String foot = L.t("Документ ")
                    + d.docId.substring(0, Math.min(8, d.docId.length())).toUpperCase()
                    + L.t(" · подлинность проверяется на сервере");
            drawCentered(g, foot, W / 2.0, H - 26);
        }

        // UV-режим поверх всего листа.
        if (uvMode != 0) {
            // The UV pass covers the whole sheet after all content. Security.uv receives sec (or
            // docId when sec is empty), a flag that is true only when uvMode is 1 and the document
            // is issued, and a callback that draws a glowing ring and the title at the page
            // centre.
            ru.selroro.client.render.Security.uv(g, new java.awt.Shape[]{new Rectangle2D.Double(0, 0, W, H)},
                    d.sec.isEmpty() ? d.docId : d.sec, uvMode == 1 && d.issued, () -> {
                        g.setColor(ru.selroro.client.render.Security.uvGlow());
                        g.setStroke(new BasicStroke(3f));
                        g.draw(new Ellipse2D.Double(W / 2.0 - 120, H / 2.0 - 120, 240, 240));
                        g.setFont(new Font(Font.SERIF, Font.BOLD, 30));
                        drawCentered(g, L.t(d.title()), W / 2.0, H / 2.0 + 10);
                    });
        }

        // ---- disclaimer ----
        drawDisclaimer(g, W / 2.0, H - 12);

        // Releases the drawing context; the finished image is returned unchanged.
        g.dispose();
        return new Result(out, overflow);
    }

    /**
     * One 250 pt wide signature cell: position text at the top, signature line at y0 + 50, signer
     * name centred below it at y0 + 62. placeholder only affects the colour of the position text.
     */
    private static void drawSigCell(Graphics2D g, double x0, double y0, String position, String name,
                                    int[] strokes, boolean placeholder) {
        double lineW = 250;
        g.setColor(placeholder ? new Color(0x969288) : INK);
        String pos = (position == null || position.isBlank()) ? L.t("Должность") : position.trim();
        // The font is chosen by StampRenderer.fit from the text, a 255 pt width and the sizes 11
        // and 7.
        Font f = StampRenderer.fit(g, pos, lineW + 5, 11, 7, Font.PLAIN);
        g.setFont(f);
        g.drawString(pos, (float) x0, (float) (y0 + 10));
        // signature line
        g.setColor(INK);
        g.setStroke(new BasicStroke(0.9f));
        g.draw(new Line2D.Double(x0, y0 + 50, x0 + lineW, y0 + 50));
        if (strokes != null && strokes.length > 0) {
            // The stroke drawing sits in a 130 by 46 pt box starting 70 pt into the cell. The box
            // reaches y0 + 54, so signatures run across the line at y0 + 50.
            drawSignature(g, strokes, x0 + 70, y0 + 8, 130, 46, SIG_INK);
        }
        // A missing name becomes an underscore blank in lighter gray, still wrapped in slashes.
        String nm = (name == null || name.isBlank()) ? "" : "/ " + name.trim() + " /";
        if (nm.isEmpty()) {
            nm = "/ ____________ /";
            g.setColor(new Color(0xA09C92));
        } else {
            g.setColor(INK);
        }
        Font nf = StampRenderer.fit(g, nm, lineW, 10.5f, 7, Font.PLAIN);
        g.setFont(nf);
        java.awt.FontMetrics fm = g.getFontMetrics();
        // Centred under the line using the width measured in the fitted font.
        g.drawString(nm, (float) (x0 + (lineW - fm.stringWidth(nm)) / 2.0), (float) (y0 + 62));
    }

    /** Render a signature vector (one packed x/y point per word, -1 = pen lift) into a box. */
    public static void drawSignature(Graphics2D g, int[] strokes, double x, double y, double w, double h, Color ink) {
        // strokes are authored on a 256x96 sheet
        double sw = 256, sh = 96;
        // A uniform scale fits the 256 by 96 sheet into the box. For 130 by 46 it is min(0.508,
        // 0.479) = 0.479, and ox then centres the narrower result about 3.7 pt in from x.
        double s = Math.min(w / sw, h / sh);
        double ox = x + (w - sw * s) / 2.0, oy = y + (h - sh * s) / 2.0;
        SigStyle st = SigStyle.of(strokes);
        // When the array starts with a style header, the loop skips that first word and the colour
        // comes from SigStyle.COLORS; without a header the caller's ink is used.
        boolean header = SigStyle.hasHeader(strokes);
        Color c = header ? new Color(SigStyle.COLORS[st.color]) : ink;
        // Brushes change the composite, so the original is saved and put back after all strokes.
        Composite oc = g.getComposite();
        // collect polylines, then render with the selected style
        List<double[]> cur = new ArrayList<>();
        int seed = 1;
        // The loop runs one past the end so the final stroke is flushed even without a trailing
        // -1. Repeated -1 values produce empty strokes that drawStroke ignores, but each still
        // consumes a seed.
        for (int i = header ? 1 : 0; i <= strokes.length; i++) {
            boolean end = i == strokes.length || strokes[i] == -1;
            if (end) {
                // seed increases per stroke, so pencil jitter differs between strokes yet is
                // identical on every render of the same array.
                drawStroke(g, cur, ox, oy, s, st, c, seed++);
                cur.clear();
            } else {
                int v = strokes[i];
                // The low byte is x and the next byte is y on the authoring sheet; for example
                // 0x3A80 gives x 128, y 58.
                cur.add(new double[]{v & 0xFF, (v >> 8) & 0xFF});
            }
        }
        g.setComposite(oc);
    }

    /** One pen stroke rendered in the chosen style (0 ручка, 1 маркер, 2 кисть, 3 перо, 4 карандаш). */
    private static void drawStroke(Graphics2D g, List<double[]> pts, double ox, double oy, double s,
                                   SigStyle st, Color c, int seed) {
        // Empty strokes come from leading or repeated pen lifts and draw nothing.
        if (pts.isEmpty()) return;
        // The base width grows with the style size and with s, so it stays proportional when the
        // signature box shrinks.
        double base = 1.6 * st.size * s;
        g.setColor(c);
        // A single point becomes a dot of radius at least 1 pt, because every brush below draws
        // segments between points.
        if (pts.size() == 1) {
            double[] p = pts.get(0);
            double r = Math.max(1.0, base * 0.6);
            g.fill(new Ellipse2D.Double(ox + p[0] * s - r, oy + p[1] * s - r, 2 * r, 2 * r));
            return;
        }
        switch (st.brush) {
            case SigStyle.FOUNTAIN -> { // ПЕРО С НАЖИМОМ — чем быстрее штрих, тем тоньше; концы сужаются
                double wPrev = base * 1.3;
                for (int i = 1; i < pts.size(); i++) {
                    double[] a = pts.get(i - 1), b = pts.get(i);
                    double d = Math.hypot(b[0] - a[0], b[1] - a[1]);
                    // The target width falls as the segment gets longer: d 0 gives 2.0 × base, d 5
                    // gives 1.0 × base, and from d 8.5 upward it stays at 0.3 × base.
                    double target = base * Math.max(0.3, 2.0 - Math.min(1.7, d / 5.0));
                    // Each segment moves only 35% of the way toward its target, which smooths
                    // sudden width jumps.
                    double ww = wPrev + (target - wPrev) * 0.35;
                    // Tapers both ends. On the first segment of a long stroke tEnd is 1/4, so the
                    // width is multiplied by 0.45 + 0.55 × 0.25 = 0.5875; from the fourth point
                    // inward the factor is 1.
                    double tEnd = Math.min(1.0, Math.min(i, pts.size() - i) / 4.0);
                    ww *= 0.45 + 0.55 * tEnd;
                    g.setStroke(new BasicStroke((float) Math.max(0.6, ww), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                    g.draw(new Line2D.Double(ox + a[0] * s, oy + a[1] * s, ox + b[0] * s, oy + b[1] * s));
                    wPrev = ww;
                }
            }
            case SigStyle.NIB -> { // КАЛЛИГРАФИЯ — ленточные сегменты под наклоном
                // The nib is held at -45°. Each segment becomes a parallelogram offset by ±(nx,
                // ny), so strokes parallel to the nib come out thin and strokes across it wide.
                double ang = Math.toRadians(-45);
                double nx = Math.cos(ang) * base * 1.25, ny = Math.sin(ang) * base * 1.25;
                g.setStroke(new BasicStroke((float) Math.max(0.5, s * 0.6)));
                for (int i = 1; i < pts.size(); i++) {
                    double[] a = pts.get(i - 1), b = pts.get(i);
                    double ax = ox + a[0] * s, ay = oy + a[1] * s, bx = ox + b[0] * s, by = oy + b[1] * s;
                    java.awt.geom.Path2D.Double q = new java.awt.geom.Path2D.Double();
                    q.moveTo(ax - nx, ay - ny); q.lineTo(ax + nx, ay + ny); q.lineTo(bx + nx, by + ny); q.lineTo(bx - nx, by - ny); q.closePath();
                    g.fill(q); g.draw(q);
                }
            }
            case SigStyle.MARKER -> { // МАРКЕР — широкая гладкая линия, слегка прозрачная
                // Drawn at 82% opacity; afterwards the composite is reset to plain SrcOver, and
                // drawSignature later restores the caller's composite.
                g.setComposite(AlphaComposite.SrcOver.derive(0.82f));
                g.setStroke(new BasicStroke((float) Math.max(1.5, base * 2.1), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g.draw(smooth(pts, ox, oy, s));
                g.setComposite(AlphaComposite.SrcOver);
            }
            case SigStyle.PENCIL -> { // КАРАНДАШ — три слоя графита с дрожанием
                // Seeded from the stroke index and the point count, so the jitter is reproducible.
                Random rnd = new Random(seed * 7919L + pts.size());
                // Graphite averages each ink channel with 70, 70 and 74; the navy ballpoint colour
                // (22, 36, 128) becomes (46, 53, 101).
                Color graphite = new Color((c.getRed() + 70) / 2, (c.getGreen() + 70) / 2, (c.getBlue() + 74) / 2);
                g.setColor(graphite);
                for (int pass = 0; pass < 3; pass++) {
                    g.setComposite(AlphaComposite.SrcOver.derive(0.33f));
                    g.setStroke(new BasicStroke((float) Math.max(0.6, base * 0.55), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                    java.awt.geom.Path2D.Double p = new java.awt.geom.Path2D.Double();
                    for (int i = 0; i < pts.size(); i++) {
                        // Each point shifts by up to ±0.55 × s in x and y. The stroke is redrawn
                        // three times at 33% opacity, so overlapping passes build up darker areas.
                        double jx = (rnd.nextDouble() - 0.5) * s * 1.1, jy = (rnd.nextDouble() - 0.5) * s * 1.1;
                        double px = ox + pts.get(i)[0] * s + jx, py = oy + pts.get(i)[1] * s + jy;
                        if (i == 0) p.moveTo(px, py); else p.lineTo(px, py);
                    }
                    g.draw(p);
                }
                g.setComposite(AlphaComposite.SrcOver);
            }
            // Covers the ballpoint style and any brush value not matched above.
            default -> { // 0 ШАРИКОВАЯ РУЧКА — гладкая линия
                g.setStroke(new BasicStroke((float) Math.max(0.9, base), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g.draw(smooth(pts, ox, oy, s));
            }
        }
    }

    /**
     * Quadratic smoothing: each interior point is a control point and the curve passes through the
     * midpoints between neighbours, ending with a straight segment to the last point. With two
     * points this is a plain line. The list must not be empty.
     */
    private static java.awt.geom.Path2D.Double smooth(List<double[]> pts, double ox, double oy, double s) {
        java.awt.geom.Path2D.Double path = new java.awt.geom.Path2D.Double();
        double[] first = pts.get(0);
        path.moveTo(ox + first[0] * s, oy + first[1] * s);
        for (int i = 1; i < pts.size() - 1; i++) {
            double[] a = pts.get(i), b = pts.get(i + 1);
            path.quadTo(ox + a[0] * s, oy + a[1] * s, ox + (a[0] + b[0]) / 2 * s, oy + (a[1] + b[1]) / 2 * s);
        }
        double[] last = pts.get(pts.size() - 1);
        path.lineTo(ox + last[0] * s, oy + last[1] * s);
        return path;
    }

    /** A visible reserved-seal placeholder (a round dashed "печать…" marker). Coordinates are centered on origin. */
    static void drawStampPlaceholder(Graphics2D g) {
        // A semi-transparent dashed circle of radius 60 with the label at its centre; callers
        // translate, rotate and scale first.
        g.setColor(new Color(120, 120, 140, 150));
        g.setStroke(new BasicStroke(2f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[]{6f, 5f}, 0));
        g.draw(new Ellipse2D.Double(-60, -60, 120, 120));
        g.setFont(new Font(Font.SERIF, Font.BOLD, 14));
        drawCentered(g, L.t("печать…"), 0, 5);
    }

    /** Default placed width (pt) of a stamp at 100% scale. */
    public static double stampWidth(StampModel sm) {
        // Widths in page points before the placement scale: visa 250, round or oval border 118,
        // other borders 150, circle 132, image 120, anything else 158.
        if (sm.kind == StampModel.KIND_VISA) return 250;
        if (sm.kind == StampModel.KIND_BORDER) return (sm.shape == StampModel.SHAPE_CIRCLE || sm.shape == StampModel.SHAPE_OVAL) ? 118 : 150;
        switch (sm.shape) {
            case StampModel.SHAPE_CIRCLE: return 132;
            case StampModel.SHAPE_IMAGE: return 120;
            default: return 158;
        }
    }

    /** Render a page's embedded stamps (rotated). pw/ph = page size, k = px scale. */
    public static void drawStamps(Graphics2D g, List<DocModel.StampRef> refs, int page, double pw, double ph,
                                  StampSource src, double k, String seed) {
        // Only refs on the given page are drawn. Positions are in thousandths of the page size, so
        // x 500, y 250 on a 620 × 877 page lands at (310, 219.25), and the stamp is then rotated
        // by rot degrees about that point.
        for (DocModel.StampRef ref : refs) {
            if (ref.page != page) continue;
            StampModel sm = src == null ? null : src.def(ref.id);
            // scale is a percentage: 100 keeps the stampWidth size and 50 halves it.
            double sc = ref.scale / 100.0;
            AffineTransform old = g.getTransform();
            g.translate(ref.x / 1000.0 * pw, ref.y / 1000.0 * ph);
            g.rotate(Math.toRadians(ref.rot));
            if (sm == null) {
                // unknown/missing definition — show a placeholder seal
                g.scale(sc, sc);
                drawStampPlaceholder(g);
            } else {
                BufferedImage img = sm.hasImage ? src.image(ref.id) : null;
                double w = stampWidth(sm) * sc;
                // The raster is twice the on-screen pixel width and at least 64 px wide. A 132 pt
                // circle at 100% with k 2 is rendered at 528 px, then drawn back into 132 pt.
                BufferedImage st = StampRenderer.render(sm, img, Math.max(64, (int) Math.round(w * k * 2)), ref);
                // Height follows the raster's aspect ratio so the stamp is not distorted.
                double h = st.getHeight() * (w / st.getWidth());
                // Visas are drawn opaque and other stamps at 93% opacity.
                g.setComposite(AlphaComposite.SrcOver.derive(sm.kind == StampModel.KIND_VISA ? 1f : 0.93f));
                // Drawn centred on the translated origin, so the rotation turns the stamp about
                // its own centre.
                g.drawImage(st, (int) Math.round(-w / 2), (int) Math.round(-h / 2),
                        (int) Math.round(w), (int) Math.round(h), null);
                g.setComposite(AlphaComposite.SrcOver);
            }
            // Restoring the transform for each ref keeps the next ref's translation relative to
            // the page rather than to the previous stamp.
            g.setTransform(old);
        }
    }

    /**
     * Диагональный тайл «ВНУТРИИГРОВОЙ ДОКУМЕНТ · НЕ ЯВЛЯЕТСЯ НАСТОЯЩИМ»
     * поверх области (x,y,w,h, в единицах g), для светлой бумаги.
     */
    public static void drawGameMark(Graphics2D g, double x, double y, double w, double h) {
        // Variant for light paper.
        drawGameMark(g, x, y, w, h, false);
    }

    /**
     * Тайл «ВНУТРИИГРОВОЙ …». {@code dark=true} — для тёмной бумаги: светлые чернила
     * и большая непрозрачность. Clip, transform и composite восстанавливаются.
     */
    public static void drawGameMark(Graphics2D g, double x, double y, double w, double h, boolean dark) {
        java.awt.Shape oldClip = g.getClip();
        AffineTransform oldTx = g.getTransform();
        Composite oldComp = g.getComposite();
        // Clipping to the area, intersected with any existing clip, cuts off tiles that run past
        // the rotated rectangle.
        g.clip(new Rectangle2D.Double(x, y, w, h));
        g.setComposite(AlphaComposite.SrcOver.derive(dark ? 0.26f : 0.16f));
        g.setColor(dark ? new Color(255, 200, 200) : new Color(150, 20, 20));
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 15));
        String s = L.t("ВНУТРИИГРОВОЙ ДОКУМЕНТ · НЕ ЯВЛЯЕТСЯ НАСТОЯЩИМ · ");
        double cx = x + w / 2.0, cy = y + h / 2.0;
        // Rotates about the area centre; rows then span the full diagonal so the tilted text still
        // reaches every corner.
        g.rotate(Math.toRadians(-24), cx, cy);
        java.awt.FontMetrics fm = g.getFontMetrics();
        double diag = Math.hypot(w, h);
        // Kept at least 1 so the inner loop always advances even if the string measures zero.
        int sw = Math.max(1, fm.stringWidth(s));
        int row = 0;
        // Rows are 46 pt apart, and every odd row starts half a string width further left, so the
        // repeats are staggered between rows.
        for (double yy = cy - diag / 2; yy < cy + diag / 2; yy += 46, row++) {
            double start = cx - diag / 2 - (row % 2) * sw / 2.0;
            for (double xx = start; xx < cx + diag / 2; xx += sw) {
                g.drawString(s, (float) xx, (float) yy);
            }
        }
        g.setTransform(oldTx);
        g.setComposite(oldComp);
        g.setClip(oldClip);
    }

    /**
     * A small gray notice centred on cx; render draws it 12 pt above the bottom edge after the UV
     * pass, so it sits on top.
     */
    public static void drawDisclaimer(Graphics2D g, double cx, double baseline) {
        g.setColor(new Color(0x827E76));
        java.util.Map<java.awt.font.TextAttribute, Object> a = new java.util.HashMap<>();
        a.put(java.awt.font.TextAttribute.FAMILY, Font.SERIF);
        a.put(java.awt.font.TextAttribute.SIZE, 7f);
        a.put(java.awt.font.TextAttribute.TRACKING, 0.06f);
        g.setFont(Font.getFont(a));
        drawCentered(g, L.t("ВНУТРИИГРОВОЙ ДОКУМЕНТ · ЮРИДИЧЕСКОЙ СИЛЫ НЕ ИМЕЕТ"), cx, baseline);
    }

    /**
     * Centres s horizontally at cx using the current font's metrics; the baseline is used as
     * given.
     */
    static void drawCentered(Graphics2D g, String s, double cx, double baseline) {
        java.awt.FontMetrics fm = g.getFontMetrics();
        g.drawString(s, (float) (cx - fm.stringWidth(s) / 2.0), (float) baseline);
    }

    /**
     * Wraps without an indent and keeps at most maxLines lines. When more exist, an ellipsis is
     * appended to the last kept line; for example five lines with maxLines 2 return the first two,
     * the second ending in "…".
     */
    static List<String> wrap(java.awt.FontMetrics fm, String text, double width, int maxLines) {
        List<String> all = wrapIndented(fm, text, width, 0);
        if (all.size() <= maxLines) return all;
        List<String> cut = new ArrayList<>(all.subList(0, maxLines));
        String last = cut.get(maxLines - 1);
        cut.set(maxLines - 1, last + "…");
        return cut;
    }

    /**
     * Greedy word wrap. firstIndent narrows only the first output line, and once any line is
     * emitted avail goes back to the full width. Whitespace runs collapse to single spaces, and
     * empty or blank text yields one empty line.
     */
    static List<String> wrapIndented(java.awt.FontMetrics fm, String text, double width, double firstIndent) {
        List<String> lines = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        double avail = width - firstIndent;
        // Leading whitespace makes split return an empty first token, which is skipped.
        for (String word : text.split("\\s+")) {
            if (word.isEmpty()) continue;
            // split runs of chars that don't fit (no spaces)
            while (fm.stringWidth(word) > avail) {
                int cut = 1;
                while (cut < word.length() && fm.stringWidth(word.substring(0, cut + 1)) <= avail) cut++;
                if (cur.length() > 0) {
                    lines.add(cur.toString());
                    cur.setLength(0);
                    avail = width;
                }
                lines.add(word.substring(0, cut));
                word = word.substring(cut);
                avail = width;
            }
            // The word joins the current line if the result fits; otherwise the current line is
            // emitted and the word starts a new one.
            String candidate = cur.length() == 0 ? word : cur + " " + word;
            if (fm.stringWidth(candidate) <= avail) {
                cur.setLength(0);
                cur.append(candidate);
            } else {
                lines.add(cur.toString());
                avail = width;
                cur.setLength(0);
                cur.append(word);
            }
        }
        if (cur.length() > 0) lines.add(cur.toString());
        if (lines.isEmpty()) lines.add("");
        return lines;
    }
}
