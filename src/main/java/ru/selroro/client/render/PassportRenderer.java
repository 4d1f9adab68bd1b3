/*
 * Renders a passport booklet into ARGB images: two-page spreads and a separate cover. renderSpread
 * scales the fixed 640x460 model space to the requested pixel width, paints the spine and both
 * pages, then a background pattern and a micro-text border on each page. It then draws either the
 * personal-data layout (spread 0) or a visa layout, an optional UV overlay, and finally the game
 * mark and disclaimers. renderCover follows the same scaling approach for a 300x420 cover, with
 * texture, frames and design elements. Helpers share one Graphics2D and save and restore the clip
 * and composite they change.
 */
package ru.selroro.client.render;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.Shape;
import java.awt.font.TextAttribute;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ru.selroro.L;
import ru.selroro.model.DesignElement;
import ru.selroro.model.PassportModel;
import ru.selroro.model.PassportTemplate;

/**
 * Рендер паспорта: развороты (данные и визовые страницы) и обложка.
 * Всё нарисовано в Graphics2D: фон/рамки/узор, фоторамка, выцветшая копия,
 * мини-голограмма, поля и элементы оформления — из модели шаблона.
 */
public final class PassportRenderer {
    /** размер области в координатах модели разворота */
    public static final int W = 640, H = 460;
    /**
     * Page layout in model units: the left page spans x 10..312 and the right page 328..630,
     * leaving a 16-unit gap that drawSpread fills with the spine. Pages end at y 434, which leaves
     * room below for the disclaimer baseline at 447.
     */
    private static final int PAGE_TOP = 14, PAGE_H = 420, PAGE_W = 302, LEFT_X = 10, RIGHT_X = 328;
    /** размер обложки в координатах модели */
    public static final int COVER_W = 300, COVER_H = 420;

    /**
     * Not instantiable; all entry points are static.
     */
    private PassportRenderer() {}

    /**
     * Resolves a template or model path to an image; callers here treat a null result as "no
     * image".
     */
    public interface Assets { BufferedImage image(String relPath); }

    /** рендер разворота. spread = номер разворота (0 = данные, 1..N = визовые) */
    public static BufferedImage renderSpread(PassportTemplate t, PassportModel m, Assets assets,
                                             DocRenderer.StampSource stamps, int pxWidth, boolean selectGuides) {
        // Defaults to spread 0 (the data spread) with UV mode off.
        return renderSpread(t, m, assets, stamps, pxWidth, selectGuides, 0, 0);
    }

    /** uvMode: 0 — без УФ-проявки, иначе — режим УФ-проявки */
    public static BufferedImage renderSpread(PassportTemplate t, PassportModel m, Assets assets,
                                             DocRenderer.StampSource stamps, int pxWidth, boolean selectGuides,
                                             int spread, int uvMode) {
        // Scale factor from model units to pixels, e.g. pxWidth 1280 gives k = 2 and a 1280x920
        // image; the height is rounded.
        double k = pxWidth / (double) W;
        BufferedImage out = new BufferedImage(pxWidth, (int) Math.round(H * k), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        StampRenderer.hints(g);
        g.scale(k, k);

        // Masking to 24 bits drops any alpha byte from the template, so both colors are opaque.
        Color bg = new Color(t.bg & 0xFFFFFF), ac = new Color(t.accent & 0xFFFFFF);
        drawSpread(g, bg, ac);
        // узор по плоскости, микротекст по краю каждой страницы
        drawPattern(g, t.pattern, ac, pageClip(LEFT_X), spread);
        drawPattern(g, t.pattern, ac, pageClip(RIGHT_X), spread);
        // Security code: empty without a model, otherwise m.sec, or when that is empty the first 8
        // characters of passId in upper case. It feeds the micro-text, the code strip and the UV
        // overlay.
        String code = m == null ? "" : (m.sec.isEmpty() ? shortId(m.passId) : m.sec);
        Color micro = new Color(ac.getRed(), ac.getGreen(), ac.getBlue(), 110);
        // Example: title "Republic" and code "AB12CD34" give "REPUBLIC · AB12CD34"; a blank title
        // falls back to "PASSPORT" and an empty code adds no separator.
        String mtxt = (t.title.isBlank() ? "PASSPORT" : t.title.toUpperCase(UP)) + (code.isEmpty() ? "" : " · " + code);
        // The micro-text border sits 9 units inside each page edge, inside the 5-unit inner frame.
        Security.microBorder(g, LEFT_X + 9, PAGE_TOP + 9, PAGE_W - 18, PAGE_H - 18, mtxt, micro);
        Security.microBorder(g, RIGHT_X + 9, PAGE_TOP + 9, PAGE_W - 18, PAGE_H - 18, mtxt, micro);

        // Only 0 selects the data layout; every other value is treated as a visa spread number.
        if (spread == 0) {
            drawDataSpread(g, t, m, assets, stamps, k, selectGuides, ac, code);
        } else {
            drawVisaSpread(g, t, m, stamps, k, spread, ac);
        }

        // УФ-проявка: скрытый узор поверх страниц (кроме колонтитула)
        if (uvMode != 0) {
            // The UV helper receives both page clips, the code and a flag that is true only for
            // mode 1 with a model. The lambda draws the hidden emblem on the left page, or a star
            // when the template has no emblem, and the code on the right page. When the lambda
            // runs is decided by Security.uv.
            Security.uv(g, new Shape[]{pageClip(LEFT_X), pageClip(RIGHT_X)}, code, uvMode == 1 && m != null, () -> {
                Emblems.draw(g, t.emblemCode == PassportTemplate.EMBLEM_NONE ? PassportTemplate.EMBLEM_STAR : t.emblemCode, t.flag, LEFT_X + 61, 134, 180,
                        Security.uvGlow(), true);
                g.setColor(new Color(255, 150, 230));
                g.setFont(new java.awt.Font("Monospaced", java.awt.Font.BOLD, 22));
                drawCentered(g, code, RIGHT_X + 151, 374);
            });
        }

        // Drawn after the UV overlay so the mark and disclaimers stay on top. The mark spans both
        // pages, from x 10 to 630.
        DocRenderer.drawGameMark(g, LEFT_X, PAGE_TOP, W - 2 * LEFT_X, PAGE_H, uvMode != 0);
        DocRenderer.drawDisclaimer(g, LEFT_X + PAGE_W / 2.0, H - 13);
        DocRenderer.drawDisclaimer(g, RIGHT_X + PAGE_W / 2.0, H - 13);
        // Releases the graphics context; the finished image is returned to the caller.
        g.dispose();
        return out;
    }

    /**
     * Examples: null gives "", "abcdef123456" gives "ABCDEF12", and "ab12" gives "AB12".
     */
    private static String shortId(String id) {
        return id == null ? "" : (id.length() > 8 ? id.substring(0, 8).toUpperCase(UP) : id.toUpperCase(UP));
    }

    /** разворот 0: личные данные */
    private static void drawDataSpread(Graphics2D g, PassportTemplate t, PassportModel m, Assets assets,
                                       DocRenderer.StampSource stamps, double k, boolean selectGuides,
                                       Color ac, String code) {
        // Horizontal centre of the right page: 328 + 151 = 479.
        int cxr = RIGHT_X + PAGE_W / 2;
        // герб/флаг — ватермарком на правой странице
        BufferedImage emblemImg = assets != null && !t.emblem.isEmpty() ? assets.image(t.emblem) : null;
        // An image emblem takes precedence over a built-in emblem code. It is scaled to fit a
        // 280-unit box with its aspect kept and drawn at 9% opacity. Example: a 560x400 image
        // gives s = 0.5, a 280x200 box and a left edge of 339.
        if (emblemImg != null) {
            g.setComposite(AlphaComposite.SrcOver.derive(0.09f));
            double s = Math.min(280.0 / emblemImg.getWidth(), 280.0 / emblemImg.getHeight());
            double ew = emblemImg.getWidth() * s, eh = emblemImg.getHeight() * s;
            g.drawImage(emblemImg, (int) (cxr - ew / 2.0), 124, (int) ew, (int) eh, null);
            // Resets to plain SrcOver so later drawing is fully opaque again.
            g.setComposite(AlphaComposite.SrcOver);
        } else if (t.emblemCode != PassportTemplate.EMBLEM_NONE) {
            g.setComposite(AlphaComposite.SrcOver.derive(0.10f));
            Emblems.draw(g, t.emblemCode, t.flag, cxr - 120, 124, 240, ac, true);
            g.setComposite(AlphaComposite.SrcOver);
        }
        // декор оформителя — под шапкой, над гербом-ватермарком
        if (!t.decor.isEmpty()) {
            // Decor is drawn after the watermark and before the header and fields, so those paint
            // over it.
            DesignRenderer.draw(g, t.decor, t, emblemImg, new Color(t.bg & 0xFFFFFF), false);
        }
        // шапка, если шаблон её не скрывает
        if (!t.hideHeader) drawHeader(g, t, ac, emblemImg, cxr);
        // нумерация страниц разворота
        g.setColor(darker(ac));
        // Page numbers 1 and 2 go in the bottom corners next to the spine, 12 units above the page
        // bottom.
        g.setFont(new Font("Serif", Font.PLAIN, 8));
        g.drawString("1", LEFT_X + PAGE_W - 22, PAGE_TOP + PAGE_H - 12);
        g.drawString("2", RIGHT_X + 16, PAGE_TOP + PAGE_H - 12);
        // поля
        for (PassportTemplate.Field f : t.fields) drawField(g, t, m, f, assets, selectGuides);
        // защитный код полоской под полями
        if (m != null && !code.isEmpty())
            Security.codeStrip(g, RIGHT_X + 18, PAGE_TOP + PAGE_H - 40, PAGE_W - 36, code, darker(ac));
        // штампы первого разворота
        if (m != null)
            DocRenderer.drawStamps(g, m.stamps, 0, W, H, stamps, k, m.passId);
    }

    /**
     * Header: the title centred on the right page at baseline 48, a rule 10 units below it and the
     * organisation 28 below. The left page gets a 44-unit emblem and the title beside it.
     */
    private static void drawHeader(Graphics2D g, PassportTemplate t, Color ac,
                                   BufferedImage emblemImg, double cxr) {
        int hy = PAGE_TOP + 34;
        g.setColor(ac);
        // шрифт заголовка подбирается по ширине страницы
        String title = t.title.toUpperCase(UP);
        // The font size is fitted to a width of 272 units, starting at 19 and going no lower than
        // 9.
        g.setFont(StampRenderer.fit(g, title, PAGE_W - 30, 19, 9, Font.BOLD));
        drawCentered(g, title, cxr, hy);
        g.setStroke(new BasicStroke(1.2f));
        g.draw(new Line2D.Double(RIGHT_X + 18, hy + 10, RIGHT_X + PAGE_W - 18, hy + 10));
        if (!t.org.isBlank()) {
            g.setFont(spaced(10.5f, 0.12f, Font.PLAIN));
            g.setColor(darker(ac));
            String org = t.org.toUpperCase(UP);
            // The organisation line is fitted to the same 272-unit width, from 10.5 down to 7.
            g.setFont(StampRenderer.fit(g, org, PAGE_W - 30, 10.5f, 7, Font.PLAIN));
            drawCentered(g, org, cxr, hy + 28);
        }
        // герб/флаг в верхнем углу левой страницы
        if (emblemImg != null) {
            // Fits the image into a 44x44 box at (34, 32) and centres it there. Example: an 88x44
            // image gives s = 0.5, a 44x22 box and a vertical offset of 11.
            double s = Math.min(44.0 / emblemImg.getWidth(), 44.0 / emblemImg.getHeight());
            g.drawImage(emblemImg, (int) (LEFT_X + 24 + (44 - emblemImg.getWidth() * s) / 2),
                    (int) (PAGE_TOP + 18 + (44 - emblemImg.getHeight() * s) / 2),
                    (int) (emblemImg.getWidth() * s), (int) (emblemImg.getHeight() * s), null);
        } else if (t.emblemCode != PassportTemplate.EMBLEM_NONE) {
            Emblems.draw(g, t.emblemCode, t.flag, LEFT_X + 24, PAGE_TOP + 18, 44, ac, false);
        }
        g.setColor(darker(ac));
        g.setFont(spaced(9, 0.20f, Font.BOLD));
        String hdr = t.title.toUpperCase(UP);
        // The left-page title starts at x 86, just right of the emblem box that ends at 78, and is
        // fitted to 202 units from size 9 down to 6.
        g.setFont(StampRenderer.fit(g, hdr, PAGE_W - 100, 9, 6, Font.BOLD));
        g.drawString(hdr, LEFT_X + 76, PAGE_TOP + 38);
    }

    /** одиночный визовый разворот */
    private static void drawVisaSpread(Graphics2D g, PassportTemplate t, PassportModel m,
                                       DocRenderer.StampSource stamps, double k, int spread, Color ac) {
        // Both visa pages share the same layout; the loop differs only by x, page number and
        // serial alignment.
        Color dark = darker(ac);
        for (int side = 0; side < 2; side++) {
            int x = side == 0 ? LEFT_X : RIGHT_X;
            double cx = x + PAGE_W / 2.0;
            // герб бледным ватермарком
            if (t.emblemCode != PassportTemplate.EMBLEM_NONE) {
                // The watermark is 200 units wide, centred on the page, at 7% opacity.
                g.setComposite(AlphaComposite.SrcOver.derive(0.07f));
                Emblems.draw(g, t.emblemCode, t.flag, cx - 100, 124, 200, ac, true);
                g.setComposite(AlphaComposite.SrcOver);
            }
            g.setColor(dark);
            // A blank visa title falls back to "VISAS".
            String vt = t.visaTitle.isBlank() ? "VISAS" : t.visaTitle.toUpperCase(UP);
            g.setFont(spaced(11, 0.25f, Font.BOLD));
            drawCentered(g, vt, cx, PAGE_TOP + 34);
            g.setStroke(new BasicStroke(0.8f));
            g.draw(new Line2D.Double(x + 40, PAGE_TOP + 42, x + PAGE_W - 40, PAGE_TOP + 42));
            // номер страницы и серия
            g.setFont(new Font("Serif", Font.PLAIN, 8));
            // Example: spread 1 prints page numbers 3 and 4, and spread 2 prints 5 and 6.
            int pageNo = 1 + spread * 2 + side;
            String pn = String.valueOf(pageNo);
            if (side == 0) g.drawString(pn, x + PAGE_W - 22, PAGE_TOP + PAGE_H - 12);
            else g.drawString(pn, x + 16, PAGE_TOP + PAGE_H - 12);
            // The serial goes in the outer bottom corner: left-aligned at x + 18 on the left page,
            // and right-aligned on the right page by subtracting its width from x + 284.
            if (m != null && !m.serial.isEmpty()) {
                g.setFont(new Font("Monospaced", Font.PLAIN, 7));
                String sn = m.serial;
                if (side == 0) g.drawString(sn, x + 18, PAGE_TOP + PAGE_H - 12);
                else { var fm = g.getFontMetrics(); g.drawString(sn, x + PAGE_W - 18 - fm.stringWidth(sn), PAGE_TOP + PAGE_H - 12); }
            }
        }
        // Stamps are given the current spread index, just as the data spread passes 0.
        if (m != null)
            DocRenderer.drawStamps(g, m.stamps, spread, W, H, stamps, k, m.passId);
    }

    /**
     * The spine strip fills the 16-unit gap between the pages with a horizontal gradient from
     * lighter to darker. The two pages are painted afterwards.
     */
    private static void drawSpread(Graphics2D g, Color bg, Color ac) {
        // спинка между страницами
        Color spine = bg.darker().darker();
        g.setPaint(new GradientPaint(RIGHT_X - 16, 0, spine.brighter(), RIGHT_X, 0, spine.darker()));
        g.fillRect(RIGHT_X - 16, PAGE_TOP, 16, PAGE_H);
        page(g, LEFT_X, bg, ac, true);
        page(g, RIGHT_X, bg, ac, false);
    }

    /**
     * Paints one page: a diagonal gradient fill, an outer border with radius 10 at alpha 160, an
     * inner border inset by 5, and a 40-unit shadow on the spine side. spineRight is true for the
     * left page.
     */
    private static void page(Graphics2D g, int x, Color bg, Color ac, boolean spineRight) {
        double r = 10;
        g.setPaint(new GradientPaint(x, PAGE_TOP, bg.brighter(), x + PAGE_W, PAGE_TOP + PAGE_H, bg));
        g.fill(new RoundRectangle2D.Double(x, PAGE_TOP, PAGE_W, PAGE_H, r, r));
        g.setColor(new Color(ac.getRed(), ac.getGreen(), ac.getBlue(), 160));
        g.setStroke(new BasicStroke(1.4f));
        g.draw(new RoundRectangle2D.Double(x, PAGE_TOP, PAGE_W, PAGE_H, r, r));
        g.setStroke(new BasicStroke(0.6f));
        g.draw(new RoundRectangle2D.Double(x + 5, PAGE_TOP + 5, PAGE_W - 10, PAGE_H - 10, 7, 7));
        // тень у спинки
        int shadowW = 40;
        // The clip is set to the rounded page so the shadow keeps the corner shape, and the old
        // clip is restored at the end.
        Shape old = g.getClip();
        g.setClip(new RoundRectangle2D.Double(x, PAGE_TOP, PAGE_W, PAGE_H, r, r));
        // Example: the left page (x 10) fills x 272..312, fading from transparent to alpha 60 at
        // the spine; the right page (x 328) fills 328..368, dark at 328.
        int edge = spineRight ? x + PAGE_W - shadowW : x + shadowW;
        int fromX = spineRight ? x + PAGE_W : x;
        g.setPaint(new GradientPaint(edge, 0, new Color(0, 0, 0, 0), fromX, 0, new Color(0, 0, 0, 60)));
        if (spineRight) g.fillRect(edge, PAGE_TOP, fromX - edge, PAGE_H);
        else g.fillRect(fromX, PAGE_TOP, edge - fromX, PAGE_H);
        g.setClip(old);
    }

    /** клип страницы (минус рамки) для гильоша */
    private static Shape pageClip(int x) {
        // Matches the inner border inset by 5, so patterns and UV stay inside the frame.
        return new RoundRectangle2D.Double(x + 5, PAGE_TOP + 5, PAGE_W - 10, PAGE_H - 10, 7, 7);
    }

    private static void drawField(Graphics2D g, PassportTemplate t, PassportModel m,
                                  PassportTemplate.Field f, Assets assets, boolean selectGuides) {
        // Colours are recomputed per field. The label colour moves halfway toward grey, e.g.
        // accent (200, 40, 0) gives (160, 80, 60).
        Color ac = new Color(t.accent & 0xFFFFFF);
        Color ink = new Color(0x18, 0x18, 0x20);
        Color label = new Color(ac.getRed() / 2 + 60, ac.getGreen() / 2 + 60, ac.getBlue() / 2 + 60);

        // Editing guides: a translucent fill and a dashed outline showing the field's box.
        if (selectGuides) {
            g.setColor(new Color(ac.getRed(), ac.getGreen(), ac.getBlue(), 40));
            g.fillRect(f.x, f.y, f.w, f.h);
            g.setColor(new Color(ac.getRed(), ac.getGreen(), ac.getBlue(), 120));
            g.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, new float[]{4, 3}, 0));
            g.drawRect(f.x, f.y, f.w, f.h);
        }

        // фото
        if (f.type == PassportTemplate.FIELD_PHOTO) {
            // A photo is loaded only when a model, a non-empty photo path and an asset source are
            // all present.
            BufferedImage img = m != null && !m.photo.isEmpty() && assets != null
                    ? assets.image(m.photo) : null;

            // светлая подложка под снимок
            g.setColor(new Color(255, 255, 255, 170));
            g.fillRect(f.x, f.y, f.w, f.h);
            if (img != null) {
                // Cover-fit: the larger scale fills the box and overflow is clipped. Example: a
                // 100x130 box and a 200x200 image give s = 0.65, a 130x130 draw and a left offset
                // of -15 that is clipped.
                double s = Math.max(f.w / (double) img.getWidth(), f.h / (double) img.getHeight());
                double pw = img.getWidth() * s, ph = img.getHeight() * s;
                Shape old = g.getClip();
                g.setClip(f.x, f.y, f.w, f.h);
                g.drawImage(img, (int) (f.x + (f.w - pw) / 2.0), (int) (f.y + (f.h - ph) / 2.0), (int) pw, (int) ph, null);
                g.setClip(old);
                // выцветшая копия рядом с фото
                ghost(g, img, f);
            } else {
                g.setColor(new Color(150, 150, 160));
                g.setFont(new Font("Serif", Font.ITALIC, 12));
                // Without a photo, a localised placeholder word is centred in the box.
                drawCentered(g, L.t("фото"), f.x + f.w / 2.0, f.y + f.h / 2.0 + 4);
            }
            g.setColor(new Color(ac.getRed(), ac.getGreen(), ac.getBlue(), 200));
            g.setStroke(new BasicStroke(1.2f));
            g.drawRect(f.x, f.y, f.w, f.h);
            // The hologram is placed over the photo's bottom-right corner and reaches 12 units
            // past its right edge and 8 past its bottom. Its seed comes from passId.
            if (m != null)
                Security.hologram(g, f.x + f.w - 46, f.y + f.h - 36, 58, 44, Security.seed(m.passId));
            // Photo fields end here, with no label or value text.
            return;
        }

        if (f.type == PassportTemplate.FIELD_SIGNATURE) {
            // подпись: линия + штрих владельца
            g.setColor(label);
            g.setFont(new Font("SansSerif", Font.PLAIN, 7));
            g.drawString(f.label.toUpperCase(UP), f.x, f.y + 8);
            g.setColor(new Color(ink.getRed(), ink.getGreen(), ink.getBlue(), 150));
            g.setStroke(new BasicStroke(0.7f));
            g.draw(new Line2D.Double(f.x, f.y + f.h - 4, f.x + f.w, f.y + f.h - 4));
            // The signature stroke is drawn only when there are points, inset by 6 units, in blue
            // ink.
            if (m != null && m.signature.length > 0)
                DocRenderer.drawSignature(g, m.signature, f.x + 6, f.y + 6, f.w - 12, f.h - 14,
                        new Color(0x16, 0x24, 0x80));
            return;
        }

        // текстовое поле: подпись сверху, значение под ней
        g.setColor(label);
        g.setFont(new Font("SansSerif", Font.PLAIN, 7));
        String lb = f.label.toUpperCase(UP);
        // The label is fitted to the field width, from size 7 down to 5.
        g.setFont(StampRenderer.fit(g, lb, f.w, 7, 5, Font.PLAIN));
        g.drawString(lb, f.x, f.y + 8);

        // типы полей: 3 — серия/номер, 6 — срок действия
        String value;
        // With no model, placeholders are shown. Field-type checks run after the hint, so serial,
        // issue-date and expiry fields override it. Example: prefix "AB" gives "AB 000000", and
        // validYears 10 gives "+10" plus the localised word.
        if (m == null) {
            value = f.hint.isBlank() ? "· · ·" : f.hint;
            if (f.type == PassportTemplate.FIELD_SERIAL) {
                value = (t.serialPrefix.isEmpty() ? "" : t.serialPrefix + " ") + "000000";
            }
            if (PassportTemplate.issueDate(f)) value = L.t("дд.мм.гггг");
            if (f.type == PassportTemplate.FIELD_EXPIRY_DATE) value = "+" + t.validYears + L.t(" лет");
        } else {
            if (f.type == PassportTemplate.FIELD_SERIAL) {
                value = m.serial;
            } else if (f.type == PassportTemplate.FIELD_EXPIRY_DATE) {
                // A value stored under the field key wins; otherwise the expiry is computed by the
                // template from the passport date.
                value = m.values.containsKey(f.key) ? m.values.get(f.key) : t.expiry(m.date);
            } else if (PassportTemplate.issueDate(f) && !m.date.isEmpty() && !m.values.containsKey(f.key)) {
                value = m.date;   // дата оформления паспорта
            } else {
                value = m.values.getOrDefault(f.key, "");
            }
        }
        // Guards against null from the model map, the serial or the expiry computation, so the
        // width and prefix code below always get a string.
        if (value == null) value = "";
        // The prefix is added only to non-empty values, so blank fields show no bare prefix.
        if (!f.prefix.isEmpty() && !value.isEmpty()) value = f.prefix + value;

        boolean serial = f.type == PassportTemplate.FIELD_SERIAL;
        // Preview text is grey, the serial dark red, and all other values near-black ink.
        g.setColor(m == null ? new Color(130, 130, 140)
                : (serial ? new Color(0x96, 0x1e, 0x1e) : ink));
        Font font = serial ? new Font("Monospaced", Font.BOLD, f.size)
                : new Font("Serif", f.bold ? Font.BOLD : Font.PLAIN, f.size);
        // уместить по ширине
        FontMetrics fm = g.getFontMetrics(font);
        double size = f.size;
        // Shrinks by 1 point until the text fits or the size reaches 7. Example: size 12 tries 11,
        // 10 and so on down to 7, and stops at 7 even if the text is still too wide.
        while (fm.stringWidth(value) > f.w && size > 7) { size -= 1; font = font.deriveFont((float) size); fm = g.getFontMetrics(font); }
        g.setFont(font);
        // Baseline is f.y + 10 + min(f.h - 12, size + 3). Example: y 100, h 24 and size 11 give
        // min(12, 14) = 12, so the baseline is 122.
        g.drawString(value, f.x, (float) (f.y + 10 + Math.min(f.h - 12, size + 3)));
        // линия под полем
        g.setColor(new Color(ac.getRed(), ac.getGreen(), ac.getBlue(), 70));
        g.setStroke(new BasicStroke(0.6f));
        g.draw(new Line2D.Double(f.x, f.y + f.h - 2, f.x + f.w, f.y + f.h - 2));
    }

    /** выцветшая копия фото: ч/б с сильной прозрачностью, справа от кадра */
    private static void ghost(Graphics2D g, BufferedImage img, PassportTemplate.Field f) {
        // The ghost is 44x58 (44 * 4 / 3 = 58), placed 10 units right of the photo and 12 below
        // its top.
        int gx = f.x + f.w + 10, gw = 44, gh = gw * 4 / 3, gy = f.y + 12;
        // Skipped for fields left of the right page when the ghost would pass x 298 (the left
        // page's right edge minus 14). Example: a photo at x 200, w 60 gives gx 270, and 270 + 44
        // = 314 > 298, so it is skipped.
        if (gx + gw > LEFT_X + PAGE_W - 14 && f.x < RIGHT_X) return; // места нет — не рисуем
        BufferedImage gray = new BufferedImage(gw, gh, BufferedImage.TYPE_INT_ARGB);
        Graphics2D gg = gray.createGraphics();
        StampRenderer.hints(gg);
        // Same cover-fit as the photo; drawing into a 44x58 buffer crops the overflow without a
        // clip.
        double s = Math.max(gw / (double) img.getWidth(), gh / (double) img.getHeight());
        gg.drawImage(img, (int) ((gw - img.getWidth() * s) / 2), (int) ((gh - img.getHeight() * s) / 2),
                (int) (img.getWidth() * s), (int) (img.getHeight() * s), null);
        gg.dispose();
        // серость + прозрачность
        for (int y = 0; y < gh; y++)
            for (int x = 0; x < gw; x++) {
                int c = gray.getRGB(x, y);
                // Luminance uses weights 0.30, 0.59 and 0.11. Each pixel is rewritten as grey with
                // a fixed alpha of 0x4B (75 of 255), which replaces its original alpha.
                int lum = (int) (0.30 * ((c >> 16) & 255) + 0.59 * ((c >> 8) & 255) + 0.11 * (c & 255));
                gray.setRGB(x, y, (0x4B << 24) | (lum << 16) | (lum << 8) | lum);
            }
        g.drawImage(gray, gx, gy, null);
    }

    /** обложка паспорта (книжка) */
    public static BufferedImage renderCover(PassportTemplate t, Assets assets, int pxWidth) {
        // Cover scaling works like the spread: pxWidth 600 gives k = 2 and a 600x840 image.
        int cw = COVER_W, ch = COVER_H;
        double k = pxWidth / (double) cw;
        BufferedImage out = new BufferedImage(pxWidth, (int) Math.round(ch * k), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        StampRenderer.hints(g);
        g.scale(k, k);

        // The alpha byte is masked off, so the cover colour is opaque.
        Color c = new Color(t.coverColor & 0xFFFFFF);
        RoundRectangle2D.Double body = new RoundRectangle2D.Double(0, 0, cw, ch, 18, 18);
        // переплёт: радиальный градиент со светлым пятном слева сверху
        g.setPaint(new RadialGradientPaint(new Point2D.Double(cw * 0.35, ch * 0.30), ch * 0.9f,
                new float[]{0f, 1f}, new Color[]{lighter(c, 0.12f), darkerBy(c, 0.35f)}));
        // Radial gradient centred at (105, 126) with radius 378, from 12% toward white to 35%
        // darker.
        g.fill(body);
        // текстура обложки — в пределах обложки
        Shape old = g.getClip();
        g.clip(body);
        // The texture seed is built from coverColor * 31 plus the template name's hash code, as a
        // long, so the same template gives the same seed.
        DesignRenderer.texture(g, t.coverTexture, cw, ch, t.coverColor * 31L + t.name.hashCode());
        // тень корешка
        g.setPaint(new GradientPaint(0, 0, new Color(0, 0, 0, 90), 16, 0, new Color(0, 0, 0, 0)));
        // A spine shadow 16 units wide, fading to transparent, drawn while still clipped to the
        // rounded body.
        g.fillRect(0, 0, 16, ch);
        // The old clip is restored so the frames and elements below are not cut by the body shape.
        g.setClip(old);

        // пунктирная внутренняя рамка
        g.setColor(new Color(0, 0, 0, 70));
        // A dashed frame inset by 7 units with radius 13, drawn at alpha 70.
        g.setStroke(new BasicStroke(0.8f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1, new float[]{2.5f, 2.5f}, 0));
        g.draw(new RoundRectangle2D.Double(7, 7, cw - 14, ch - 14, 13, 13));
        // рамка оформителя
        DesignRenderer.frame(g, t.coverFrame, cw, ch);

        BufferedImage emblemImg = assets != null && !t.emblem.isEmpty() ? assets.image(t.emblem) : null;
        // своя компоновка обложки либо авто-раскладка
        List<DesignElement> elements = t.cover.isEmpty() ? t.defaultCover() : t.cover;
        // Uses the template's own cover layout, or defaultCover() when that list is empty.
        DesignRenderer.draw(g, elements, t, emblemImg, c, true);

        // пометка о внутриигровом документе
        g.setColor(new Color(226, 192, 112, 150));
        g.setFont(new Font("SansSerif", Font.PLAIN, 6));
        // The localised note is centred at baseline 398, 22 units above the cover bottom.
        drawCentered(g, L.t("ВНУТРИИГРОВОЙ ДОКУМЕНТ · НЕ ЯВЛЯЕТСЯ НАСТОЯЩИМ"), cw / 2.0, ch - 22);
        g.dispose();
        return out;
    }

    /** тиснение: фольга с тенью */
    private static void embossText(Graphics2D g, String s, double cx, double baseline, Paint foil, Color shadow) {
        // The shadow is drawn first, offset 0.8 right and 1 down, so the foil text drawn second
        // covers it.
        g.setColor(shadow);
        drawCentered(g, s, cx + 0.8, baseline + 1);
        g.setPaint(foil);
        drawCentered(g, s, cx, baseline);
    }

    // ---- утилиты ----
    private static final Locale UP = Locale.ROOT;

    /**
     * Builds a Serif font with letter tracking; the style only adds bold weight, and italic is
     * ignored.
     */
    private static Font spaced(float size, float tracking, int style) {
        Map<TextAttribute, Object> m = new HashMap<>();
        m.put(TextAttribute.FAMILY, "Serif");
        m.put(TextAttribute.SIZE, size);
        m.put(TextAttribute.TRACKING, tracking);
        if ((style & Font.BOLD) != 0) m.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD);
        return Font.getFont(m);
    }

    /** жирный разреженный шрифт, уменьшаемый по 0.5 до минимума, пока строка не влезет */
    private static Font fitSpaced(Graphics2D g, String s, double maxW, float start, float min, float tracking) {
        // Steps down by 0.5 while the size is above min, and returns the min size if nothing fits.
        // Example: start 12 and min 10 try 12, 11.5, 11 and 10.5, then return 10.
        for (float size = start; size > min; size -= 0.5f) {
            Font f = spaced(size, tracking, Font.BOLD);
            if (g.getFontMetrics(f).stringWidth(s) <= maxW) return f;
        }
        return spaced(min, tracking, Font.BOLD);
    }

    /**
     * Draws the background pattern in the accent colour at alpha 26, clipped to one page; the
     * previous clip is restored afterwards.
     */
    private static void drawPattern(Graphics2D g, int pattern, Color ac, Shape clip, int spread) {
        Color c = new Color(ac.getRed(), ac.getGreen(), ac.getBlue(), 26);
        g.setColor(c);
        g.setStroke(new BasicStroke(0.6f));
        Shape old = g.getClip();
        g.setClip(clip);
        // Phase shift per spread, e.g. spread 2 shifts the waves by 1.8 radians, so visa spreads
        // differ from each other.
        double ph = spread * 0.9; // узор «течёт» от разворота к развороту
        switch (pattern) {
            case PassportTemplate.PATTERN_GUILLOCHE -> { // гильоше: волны + розетка
                // 22 wave lines spaced 19 units apart starting at y 28, sampled every 3 units
                // across the full width; the clip trims them to the page.
                for (int i = 0; i < 22; i++) {
                    Path2D.Double p = new Path2D.Double();
                    for (int x = 0; x <= W; x += 3) {
                        double y = 28 + i * 19 + 10 * Math.sin(x / 34.0 + i * 0.55 + ph) + 5 * Math.sin(x / 9.5 + i + ph);
                        if (x == 0) p.moveTo(x, y); else p.lineTo(x, y);
                    }
                    g.draw(p);
                }
                Rectangle2D b = clip.getBounds2D();
                double cx = b.getCenterX(), cy = b.getCenterY();
                // Rosette of 36 circles, each 88 units wide, with centres on a 34-unit ring around
                // the page centre, 10 degrees apart.
                for (int i = 0; i < 36; i++) {
                    double a = Math.PI * i / 18.0;
                    g.draw(new Ellipse2D.Double(cx + Math.cos(a) * 34 - 44, cy + Math.sin(a) * 34 - 44, 88, 88));
                }
            }
            // Diagonal lines every 12 units. Starting at x -460 lets the slanted lines cover the
            // left part of the area as well.
            case PassportTemplate.PATTERN_STRIPES -> { for (int x = -H; x < W; x += 12) g.draw(new Line2D.Double(x, H, x + H, 0)); }
            // A grid of 2x2 dots every 14 units, starting at (20, 20).
            case PassportTemplate.PATTERN_DOTS -> { for (int x = 20; x < W; x += 14) for (int y = 20; y < H; y += 14)
                            g.fill(new Ellipse2D.Double(x, y, 2, 2)); }
            default -> { /* гладкая основа */ }
        }
        g.setClip(old);
    }

    /**
     * Scales each channel to 70%; the result is always opaque.
     */
    private static Color darker(Color c) {
        return new Color((int) (c.getRed() * 0.7), (int) (c.getGreen() * 0.7), (int) (c.getBlue() * 0.7));
    }

    /**
     * Scales channels by (1 - t), e.g. t 0.35 keeps 65%.
     */
    private static Color darkerBy(Color c, float t) {
        return new Color((int) (c.getRed() * (1 - t)), (int) (c.getGreen() * (1 - t)), (int) (c.getBlue() * (1 - t)));
    }

    /**
     * Moves each channel toward 255 by t, e.g. 100 with t 0.12 gives 100 + 155 * 0.12 = 118.6,
     * truncated to 118.
     */
    private static Color lighter(Color c, float t) {
        return new Color((int) (c.getRed() + (255 - c.getRed()) * t),
                (int) (c.getGreen() + (255 - c.getGreen()) * t), (int) (c.getBlue() + (255 - c.getBlue()) * t));
    }

    /**
     * Centres horizontally using the current font's width; the baseline is used as given.
     */
    private static void drawCentered(Graphics2D g, String s, double cx, double baseline) {
        var fm = g.getFontMetrics();
        g.drawString(s, (float) (cx - fm.stringWidth(s) / 2.0), (float) baseline);
    }
}
