package ru.selroro.client.render;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.font.TextAttribute;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;

import ru.selroro.L;
import ru.selroro.model.DesignElement;
import ru.selroro.model.PassportTemplate;

/**
 * Draws design elements, paper textures and security frames.
 *
 * Text blocks are {@code x,y,w,h}; the font shrinks until the longest logical line
 * fits the block width, the block is centred in its height and each line is aligned
 * horizontally inside the block.  Lines are separated by {@code |}.
 *
 * Tinted emblem images are cached per source image, ink and colour.
 */
public final class DesignRenderer {
    private DesignRenderer() {}

    public static final Color GOLD_LIGHT = new Color(0xF6, 0xDE, 0x98);
    public static final Color GOLD_DARK  = new Color(0xB0, 0x88, 0x3E);
    public static final Color SILVER_LIGHT = new Color(0xF0, 0xF3, 0xF7);
    public static final Color SILVER_DARK  = new Color(0x94, 0x9A, 0xA6);

    /** The solid colour of one element, resolved against the current document body colour. */
    static Color solid(DesignElement e, Color body) {
        // Only ink 3 depends on the body colour. Any ink other than 1 to 3 uses the element colour
        // with its top byte dropped, so the result is always opaque.
        return switch (e.ink) {
            case DesignElement.INK_GOLD   -> new Color(0xE2, 0xC0, 0x70);   // gold
            case DesignElement.INK_SILVER -> new Color(0xD0, 0xD5, 0xDD);   // silver
            case DesignElement.INK_BLIND  -> darker(body, .32f);            // decal
            default -> new Color(e.color & 0xFFFFFF);
        };
    }

    /**
     * Metal inks run a gradient across the element's diagonal, from its top-left light colour to
     * its bottom-right dark colour. Other inks fall back to the solid colour.
     */
    static Paint paint(DesignElement e, Color body) {
        if (e.ink == DesignElement.INK_GOLD)
            return new GradientPaint(e.x, e.y, GOLD_LIGHT, e.x + e.w, e.y + e.h, GOLD_DARK);
        if (e.ink == DesignElement.INK_SILVER)
            return new GradientPaint(e.x, e.y, SILVER_LIGHT, e.x + e.w, e.y + e.h, SILVER_DARK);
        return solid(e, body);
    }

    /**
     * @param emblem  emblem source (may be null -> nothing, or a dashed placeholder when enabled)
     * @param body    document base text/line colour, used by decal ink
     * @param emboss  emboss: a dark offset drop under metallic and decal ink, plus a light
     *                opposite rim under decal ink
     */
    public static void draw(Graphics2D g, List<DesignElement> els, PassportTemplate t,
                            BufferedImage emblem, Color body, boolean emboss) {
        for (DesignElement e : els) {
            Composite oc = g.getComposite();
            // alpha is a percentage. AlphaComposite.derive rejects values outside 0..1, so alpha
            // must stay within 0..100.
            float a = e.alpha / 100f;
            boolean metal = e.ink != DesignElement.INK_COLOR;
            // Passes are drawn in this order: drop, rim, then fill, so the fill lands on top. Each
            // translate is undone before the next pass.
            if (emboss && metal) {
                g.setComposite(AlphaComposite.SrcOver.derive(a * .35f));
                g.translate(0.8, 1.0);                      // dark offset drop (bottom-right)
                drawOne(g, e, t, emblem, body, true);
                g.translate(-0.8, -1.0);
            }
            if (e.ink == DesignElement.INK_BLIND && emboss) {
                // light impression offset top-left under the decal fill
                g.setComposite(AlphaComposite.SrcOver.derive(a * .25f));
                g.translate(-0.6, -0.7);
                // The lightened body only changes decal ink, because solid() reads body just for
                // ink 3.
                drawOne(g, e, t, emblem, lighter(body, .25f), false);
                g.translate(0.6, 0.7);
            }
            g.setComposite(AlphaComposite.SrcOver.derive(a));
            drawOne(g, e, t, emblem, body, false);
            // The composite is restored per element, so one element's alpha never carries into the
            // next.
            g.setComposite(oc);
        }
    }

    private static void drawOne(Graphics2D g, DesignElement e, PassportTemplate t,
                                BufferedImage emblem, Color body, boolean shadow) {
        Paint p = shadow ? Color.BLACK : paint(e, body);
        Color solid = shadow ? Color.BLACK : solid(e, body);
        switch (e.type) {
            case DesignElement.TEXT -> text(g, e, p);
            case DesignElement.IMAGE -> {                              // image
                if (emblem == null) {
                    if (!shadow && placeholders) placeholder(g, e);   // dashed 'missing' slot
                    return;
                }
                BufferedImage img = e.ink == DesignElement.INK_COLOR
                        ? emblem : tinted(emblem, e.ink, solid, shadow);
                // Fits the image inside the box keeping its aspect ratio, then centres it. A
                // 200x100 emblem in a 50x50 box gives s=0.25, drawn 50x25 with a 12.5 vertical
                // offset.
                double s = Math.min((double) e.w / emblem.getWidth(), (double) e.h / emblem.getHeight());
                double iw = emblem.getWidth() * s, ih = emblem.getHeight() * s;
                g.drawImage(img, (int) Math.round(e.x + (e.w - iw) / 2),
                        (int) Math.round(e.y + (e.h - ih) / 2), (int) Math.round(iw), (int) Math.round(ih), null);
            }
            case DesignElement.MEDALLION -> {                          // drawn emblem
                // An emblem code of 0 is treated as 1.
                int code = t.emblemCode == PassportTemplate.EMBLEM_NONE ? PassportTemplate.EMBLEM_MEDALLION : t.emblemCode;
                double size = Math.min(e.w, e.h);
                Emblems.draw(g, code, t.flag, e.x + (e.w - size) / 2, e.y + (e.h - size) / 2, size,
                        solid, shadow || e.ink != DesignElement.INK_COLOR);
            }
            // The height is at least 1, so a zero-height rule still shows as a hairline.
            case DesignElement.LINE -> { g.setPaint(p); g.fill(new Rectangle2D.Double(e.x, e.y, e.w, Math.max(1, e.h))); }
            case DesignElement.FRAME -> {                              // rounded outline
                g.setPaint(p); g.setStroke(new BasicStroke((float) Math.max(0.8, e.size / 8.0)));
                // The corner arc is capped at 14. A 60x30 box gives min(14, 30/6) = 5.
                double r = Math.min(14, Math.min(e.w, e.h) / 6.0);
                g.draw(new RoundRectangle2D.Double(e.x, e.y, e.w, e.h, r, r));
            }
            case DesignElement.BAND -> { g.setPaint(p); g.fill(new Rectangle2D.Double(e.x, e.y, e.w, e.h)); }
            default -> { }
        }
    }

    /** Designer placeholder: a dashed 'missing emblem' slot with a caption. */
    private static void placeholder(Graphics2D g, DesignElement e) {
        g.setColor(new Color(255, 255, 255, 70));
        g.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f,
                new float[]{4, 3}, 0f));
        g.draw(new Rectangle2D.Double(e.x, e.y, e.w, e.h));
        g.setFont(new Font("SansSerif", Font.PLAIN, 9));
        FontMetrics fm = g.getFontMetrics();
        String s = L.t("эмблема не загружена");
        g.drawString(s, (float) (e.x + (e.w - fm.stringWidth(s)) / 2.0),
                (float) (e.y + e.h / 2.0 + 3));
    }

    /**
     * The design font: the logical "Serif" family, used for every text element.
     * Letter-spacing is applied through the TRACKING text attribute.
     */
    private static Font font(float size, float tracking, boolean bold) {
        Map<TextAttribute, Object> a = new HashMap<>();
        a.put(TextAttribute.FAMILY, "Serif");
        a.put(TextAttribute.SIZE, size);
        a.put(TextAttribute.TRACKING, tracking);       // extra per-glyph advance (letter-spacing)
        if (bold) a.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD);
        return Font.getFont(a);
    }

    private static void text(Graphics2D g, DesignElement e, Paint p) {
        if (e.text.isBlank()) return;
        // String.split drops trailing empty strings, so "A|" yields one line, while "A||B" keeps
        // an empty middle line.
        String[] lines = e.text.split("\\|");

        // shrink until the longest logical line fits the block width (lines never wrap)
        float size = e.size;
        Font f;
        for (;;) {
            // Tracking is multiplied by the point size, so a spacing of 10 adds 0.1 x size to each
            // glyph's advance.
            f = font(size, e.spacing / 100f, e.bold);     // spacing is given in hundredths
            FontMetrics fm = g.getFontMetrics(f);
            int widest = 0;
            for (String l : lines) widest = Math.max(widest, fm.stringWidth(l.trim()));
            // The loop steps down by 0.5 and stops at 5 even if the text is still too wide. A
            // starting size of 5 or less is measured only once.
            if (widest <= e.w || size <= 5f) break;
            size -= .5f;
        }
        g.setFont(f);
        g.setPaint(p);
        FontMetrics fm = g.getFontMetrics();
        double lineH = size * 1.18;
        double total = lineH * lines.length;
        // centre the block inside its height
        double baseline = e.y + (e.h - total) / 2.0 + size * 0.88;
        for (String raw : lines) {
            String l = raw.trim();
            int lw = fm.stringWidth(l);
            // align: 0 left, 2 right, otherwise centred
            double x = e.align == 0 ? e.x : (e.align == 2 ? e.x + e.w - lw : e.x + (e.w - lw) / 2.0);
            g.drawString(l, (float) x, (float) baseline);
            baseline += lineH;
        }
    }

    // ---- tinting cache ----
    // Tints the emblem image; cached by (image, ink, colour) so repeated renders
    // re-tint only when the ink or colour actually change.
    private static final Map<BufferedImage, Map<Integer, BufferedImage>> TINT =
            new WeakHashMap<>();

    static BufferedImage tinted(BufferedImage src, int ink, Color solid, boolean shadow) {
        // Shadows depend only on alpha, so every ink shares key -1. Otherwise ink sits above the
        // 24-bit RGB. For example, ink 1 with 0xE2C070 gives 0x01E2C070, so entries differing in
        // ink or colour never collide.
        int key = shadow ? -1 : ink * 0x1000000 + (solid.getRGB() & 0xffffff);
        // The outer map is weak on the source image, so its tints are dropped once the image is no
        // longer referenced elsewhere.
        var m = TINT.computeIfAbsent(src, img -> new HashMap<>());
        BufferedImage c = m.get(key);
        if (c != null) return c;
        int w = src.getWidth(), h = src.getHeight();
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Color lightC = ink == DesignElement.INK_SILVER ? SILVER_LIGHT : GOLD_LIGHT;
        Color darkC  = ink == DesignElement.INK_SILVER ? SILVER_DARK  : GOLD_DARK;
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            int v = src.getRGB(x, y), a = v >>> 24;
            if (a == 0) continue;
            // A shadow keeps only the source alpha, as pure black.
            if (shadow) { out.setRGB(x, y, a << 24); continue; }
            // tone from luminance; metal inks blend the foil gradient across the image
            double lum = (0.30 * ((v >> 16) & 255) + 0.59 * ((v >> 8) & 255) + 0.11 * (v & 255)) / 255.0;
            int r, gg, b;
            if (ink == DesignElement.INK_GOLD || ink == DesignElement.INK_SILVER) {
                // t runs 0..1 across the diagonal, so the sine covers 1.1 cycles and the sheen
                // peaks once.
                double t = ((double) x / w + (double) y / h) / 2;            // diagonal position
                double sheen = 0.5 + 0.5 * Math.sin(t * Math.PI * 2.2);     // foil sheen
                // k spans 0.35..1, capped at 1 when 0.35 + 0.55 + 0.20 would exceed it. For
                // lum=0.5 and sheen=0.5, k = 0.725 of the way from the dark colour to the light
                // one.
                double k = Math.min(1.0, 0.35 + 0.55 * lum + 0.20 * sheen);
                r = (int) (darkC.getRed()   + (lightC.getRed()   - darkC.getRed())   * k);
                gg = (int) (darkC.getGreen() + (lightC.getGreen() - darkC.getGreen()) * k);
                b = (int) (darkC.getBlue()  + (lightC.getBlue()  - darkC.getBlue())  * k);
            } else { // solid element colour, shaded by tone (keeps the image's darks)
                // k spans 0.75..1, so the darkest source pixels come out at 75% of the colour.
                double k = 0.75 + 0.25 * lum;
                r = (int) (solid.getRed() * k); gg = (int) (solid.getGreen() * k); b = (int) (solid.getBlue() * k);
            }
            out.setRGB(x, y, (a << 24) | (r << 16) | (gg << 8) | b);
        }
        m.put(key, out);
        return out;
    }

    /**
     * Subtle paper substrate marks.  kind:
     *  0 -> dense random light and dark specks;
     *  2 -> a fine grid of dark vertical and light horizontal hairlines;
     *  anything else draws nothing.
     * The caller supplies the seed, so the pattern is reproducible.
     */
    public static void texture(Graphics2D g, int kind, int w, int h, long seed) {
        // Every random draw happens in a fixed order, so the same seed, kind, w and h always
        // repeat the pattern.
        Random rnd = new Random(seed);
        switch (kind) {
            case 0 -> {
                // The count is fixed at 9000 whatever the page size, so larger pages get sparser
                // specks.
                for (int i = 0; i < 9000; i++) {
                    double x = rnd.nextDouble() * w, y = rnd.nextDouble() * h;
                    g.setColor(rnd.nextBoolean() ? new Color(0, 0, 0, 18) : new Color(255, 255, 255, 10));
                    g.fill(new Rectangle2D.Double(x, y, 0.9, 0.9));
                }
            }
            case 2 -> {                       // fine hairline grid
                g.setStroke(new BasicStroke(0.35f));
                // The lines are 1.6 apart. Each line's alpha is picked at random, within 10..19
                // for vertical lines and 6..13 for horizontal ones.
                for (double x = 0; x < w; x += 1.6) {
                    g.setColor(new Color(0, 0, 0, 10 + rnd.nextInt(10)));
                    g.draw(new Line2D.Double(x, 0, x, h));
                }
                for (double y = 0; y < h; y += 1.6) {
                    g.setColor(new Color(255, 255, 255, 6 + rnd.nextInt(8)));
                    g.draw(new Line2D.Double(0, y, w, y));
                }
            }
            default -> { }
        }
    }

    /**
     * Security frame on a page: 0 none, 1 single line, 2 double line, 3 double line with ornaments.
     * Drawn with the gold foil gradient.
     */
    public static void frame(Graphics2D g, int kind, int w, int h) {
        if (kind == 0) return;
        // The gradient spans the whole page diagonal rather than each stroke.
        Paint foil = new GradientPaint(0, 0, GOLD_LIGHT, w, h, GOLD_DARK);
        g.setPaint(foil);
        g.setStroke(new BasicStroke(1.6f));
        // The outer line is inset 16, and the inner line below is inset 21.
        g.draw(new RoundRectangle2D.Double(16, 16, w - 32, h - 32, 10, 10));
        if (kind >= 2) {                                      // inner line
            g.setStroke(new BasicStroke(0.7f));
            g.draw(new RoundRectangle2D.Double(21, 21, w - 42, h - 42, 7, 7));
        }
        if (kind == 3) {                                      // corner curls and diamonds, edge lozenges
            // Each entry holds a corner point and x/y signs that mirror the same curl and diamond
            // into that corner.
            double[][] corners = {{16, 16, 1, 1}, {w - 16, 16, -1, 1}, {16, h - 16, 1, -1}, {w - 16, h - 16, -1, -1}};
            for (double[] c : corners) {
                Path2D p = new Path2D.Double();
                double x = c[0], y = c[1], sx = c[2], sy = c[3];
                p.moveTo(x + sx * 4, y + sy * 26); p.curveTo(x + sx * 4, y + sy * 12, x + sx * 12, y + sy * 4, x + sx * 26, y + sy * 4);
                p.moveTo(x + sx * 9, y + sy * 20); p.curveTo(x + sx * 9, y + sy * 13, x + sx * 13, y + sy * 9, x + sx * 20, y + sy * 9);
                g.setStroke(new BasicStroke(0.9f)); g.draw(p);
                Path2D d = new Path2D.Double();
                d.moveTo(x + sx * 14, y + sy * 10); d.lineTo(x + sx * 18, y + sy * 14);
                d.lineTo(x + sx * 14, y + sy * 18); d.lineTo(x + sx * 10, y + sy * 14); d.closePath();
                g.fill(d);
            }
            // These are 16x6 lozenges centred on the outer line at the top and bottom edges.
            for (double[] m : new double[][]{{w / 2.0, 16}, {w / 2.0, h - 16}}) {
                Path2D d = new Path2D.Double();
                d.moveTo(m[0] - 8, m[1]); d.lineTo(m[0], m[1] - 3); d.lineTo(m[0] + 8, m[1]); d.lineTo(m[0], m[1] + 3); d.closePath();
                g.fill(d);
            }
        }
    }

    static Color darker(Color c, float t) {
        // Components are truncated. darker((100,100,100), .32) gives (68,68,68).
        return new Color((int) (c.getRed() * (1 - t)), (int) (c.getGreen() * (1 - t)), (int) (c.getBlue() * (1 - t)));
    }
    static Color lighter(Color c, float t) {
        return new Color((int) (c.getRed() + (255 - c.getRed()) * t), (int) (c.getGreen() + (255 - c.getGreen()) * t),
                (int) (c.getBlue() + (255 - c.getBlue()) * t));
    }

    /** When true, missing emblems render as a dashed placeholder. */
    public static boolean placeholders;
}
