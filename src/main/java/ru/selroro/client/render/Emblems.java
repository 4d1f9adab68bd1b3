package ru.selroro.client.render;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;

// Векторные эмблемы стран. Рисуются в круге с двойным кольцом и 48 точками по окружности,
// внутри — лавровый венок.
// Код 0 — ничего не рисуется; 2 — звезда; 3 — корона; любой другой — щит с рисунком флага и звездой над ним.
public final class Emblems {
    private Emblems() {}

    // «Жёлтое золото» — основной металлический цвет эмблем.
    public static final Color GOLD = new Color(0xE2, 0xC0, 0x70);

    // flag — спецификация рисунка: «тип:HEX,HEX» (полосы h/v, скандинавский крест nordic, диагональный
    // и прямой кресты cross, полумесяц со звездой crescent, крест в центре swiss, полосы с треугольником
    // czech, полосы с крестом в углу greek); без спецификации — три горизонтальные полосы.
    public static void draw(Graphics2D g, int code, String flag, double x, double y, double size, Color metal, boolean mono) {
        // For code 0 the Graphics2D state is left untouched.
        if (code == 0) return;             // код 0 — эмблемы нет
        double cx = x + size / 2, cy = y + size / 2, r = size / 2;
        // Сохраняем исходные трансформацию и отсечение, чтобы вернуть их в конце.
        java.awt.geom.AffineTransform old = g.getTransform();
        Shape oldClip = g.getClip();
        // Медаль: два кольца и точки по окружности.
        g.setColor(metal);
        // Outer ring: radius 0.98r plus half of a 0.035r stroke gives 0.9975r, so it stays inside
        // the size box. For size 200 the edge sits at 99.75.
        g.setStroke(new BasicStroke((float) (r * 0.035)));
        g.draw(new Ellipse2D.Double(cx - r * 0.98, cy - r * 0.98, r * 1.96, r * 1.96));
        g.setStroke(new BasicStroke((float) (r * 0.012)));
        g.draw(new Ellipse2D.Double(cx - r * 0.90, cy - r * 0.90, r * 1.80, r * 1.80));
        for (int i = 0; i < 48; i++) {
            double a = i * Math.PI * 2 / 48;
            // The dots sit at 0.94r, midway between the rings at 0.90r and 0.98r.
            double px = cx + Math.cos(a) * r * 0.94, py = cy + Math.sin(a) * r * 0.94;
            g.fill(new Ellipse2D.Double(px - r * 0.012, py - r * 0.012, r * 0.024, r * 0.024));
        }
        laurel(g, cx, cy, r * 0.80, metal);
        switch (code) {
            case 2 -> star(g, cx, cy - r * 0.02, r * 0.42, metal);
            case 3 -> crown(g, cx, cy, r * 0.46, metal);
            default -> {
                Shape shield = shield(cx, cy + r * 0.02, r * 0.40, r * 0.50);
                if (mono) {
                    // Монохромный режим: контур щита и рисунок флага оттенками металла.
                    g.setColor(metal); g.setStroke(new BasicStroke((float) (r * 0.03))); g.draw(shield);
                    g.setClip(shield);
                    g.setColor(new Color(metal.getRed(), metal.getGreen(), metal.getBlue(), 90));
                    flagPattern(g, flag, shield.getBounds2D(), true, metal);
                } else {
                    // Щит сначала заливается цветами флага, поверх — рамка.
                    g.setClip(shield); flagPattern(g, flag, shield.getBounds2D(), false, metal);
                    // The clip is lifted before the frame is stroked, so the shield outline is not
                    // cut to its inner half.
                    g.setClip(oldClip); g.setColor(metal); g.setStroke(new BasicStroke((float) (r * 0.035))); g.draw(shield);
                }
                g.setClip(oldClip);
                // The star's lowest points reach about cy - 0.503r, which is just above the shield
                // top at cy - 0.48r.
                star(g, cx, cy - r * 0.56, r * 0.07, metal);   // маленькая звезда над щитом
            }
        }
        g.setTransform(old);                 // и трансформация, и отсечение возвращаются в исходные
        g.setClip(oldClip);
    }

    // Геральдический щит: прямая шапка, ниже бока плавно сходятся к острию.
    static Shape shield(double cx, double cy, double hw, double hh) {
        Path2D.Double p = new Path2D.Double();
        double top = cy - hh, bottom = cy + hh;
        p.moveTo(cx - hw, top);
        p.lineTo(cx + hw, top);
        p.lineTo(cx + hw, cy + hh * 0.15);                       // бока идут вниз и плавно сбегаются
        // The sides run straight down to 0.15hh below the centre, then two Bézier curves meet at
        // the bottom point.
        p.curveTo(cx + hw, cy + hh * 0.70, cx + hw * 0.35, bottom - hh * 0.10, cx, bottom);
        p.curveTo(cx - hw * 0.35, bottom - hh * 0.10, cx - hw, cy + hh * 0.70, cx - hw, cy + hh * 0.15);
        p.closePath();
        return p;
    }

    // Лавровый венок: тонкий стебель по дуге с парами листиков, два крыла с разрывом внизу и вверху.
    static void laurel(Graphics2D g, double cx, double cy, double r, Color c) {
        g.setColor(c);
        // Стебель — тонкая линия со скруглёнными концами и стыками.
        g.setStroke(new BasicStroke((float) (r * 0.022), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        for (int side = -1; side <= 1; side += 2) {   // левое (-1) и правое (+1) крыло
            // от низа вдоль левой/правой стороны — вверх
            double a0 = Math.toRadians(side < 0 ? 102 : 78);   // внизу: ~12° от низа в каждую сторону
            double a1 = Math.toRadians(side < 0 ? 228 : -48);  // вверху: ~42° не доходя до макушки
            Path2D.Double stem = new Path2D.Double();
            int n = 24;
            for (int i = 0; i <= n; i++) {
                double a = a0 + (a1 - a0) * i / n;
                double px = cx + Math.cos(a) * r, py = cy + Math.sin(a) * r;
                if (i == 0) stem.moveTo(px, py); else stem.lineTo(px, py);
            }
            g.draw(stem);
            // листики: овалы парами, крупнее внизу и мельче к макушке
            int leaves = 8;
            for (int i = 0; i < leaves; i++) {
                // t runs from about 0.07 to 0.90, so no paired leaf sits on either end of the arc.
                // The tip leaf is drawn separately below.
                double t = (i + 0.6) / (leaves + 0.4);
                double a = a0 + (a1 - a0) * t;
                double px = cx + Math.cos(a) * r, py = cy + Math.sin(a) * r;
                // da is +1 for the left wing and -1 for the right, so the tangent always points
                // from bottom to top along the stem.
                double da = Math.signum(a1 - a0);
                double dx = -Math.sin(a) * da, dy = Math.cos(a) * da;
                double rot = Math.atan2(dy, dx) + Math.PI / 2;   // листик вытянут вдоль стебля
                // Leaf length shrinks from about 0.146r at the bottom to 0.105r near the top.
                double size = r * (0.15 - 0.05 * t);
                for (int k = -1; k <= 1; k += 2) {
                    java.awt.geom.AffineTransform old = g.getTransform();
                    g.translate(px, py); g.rotate(rot + k * 0.62);
                    // The oval spans local y from -size to 0, so the leaf grows out from the stem
                    // point rather than being centred on it.
                    g.fill(new Ellipse2D.Double(-size * 0.28, -size * 1.0, size * 0.56, size * 1.0));
                    g.setTransform(old);
                }
            }
            // одиночный листик на конце дуги
            double px = cx + Math.cos(a1) * r, py = cy + Math.sin(a1) * r;
            double da = Math.signum(a1 - a0);
            double rot = Math.atan2(Math.cos(a1) * da, -Math.sin(a1) * da) + Math.PI / 2;
            java.awt.geom.AffineTransform old = g.getTransform();
            g.translate(px, py); g.rotate(rot);
            g.fill(new Ellipse2D.Double(-r * 0.03, -r * 0.11, r * 0.06, r * 0.11));
            g.setTransform(old);
        }
    }

    // 5-конечная звезда
    static void star(Graphics2D g, double cx, double cy, double r, Color c) {
        Path2D.Double p = new Path2D.Double();
        for (int i = 0; i < 10; i++) {
            // Starting at -π/2 puts the first outer point straight up. Even indices are outer
            // points and odd indices are inner points at 0.42r.
            double a = -Math.PI / 2 + i * Math.PI / 5;
            double rad = (i % 2 == 0) ? r : r * 0.42;
            double x = cx + rad * Math.cos(a), y = cy + rad * Math.sin(a);
            if (i == 0) p.moveTo(x, y); else p.lineTo(x, y);
        }
        p.closePath(); g.setColor(c); g.fill(p);
    }

    // корона: три зубца, полоса под ними и шарики на зубцах; центрирована по (cx, cy), размер — от r.
    static void crown(Graphics2D g, double cx, double cy, double r, Color c) {
        g.setColor(c);
        Path2D.Double p = new Path2D.Double();
        double w = r * 1.6, h = r * 1.0, x0 = cx - w / 2, y0 = cy - h / 2;
        p.moveTo(x0, y0 + h);
        p.lineTo(x0, y0 + h * 0.25);
        p.lineTo(x0 + w * 0.22, y0 + h * 0.55);
        p.lineTo(x0 + w * 0.50, y0);
        p.lineTo(x0 + w * 0.78, y0 + h * 0.55);
        p.lineTo(x0 + w, y0 + h * 0.25);
        p.lineTo(x0 + w, y0 + h);
        p.closePath();
        g.fill(p);
        // The band starts 0.05h below the crown base and is 8% wider, so it shows as a separate
        // strip.
        g.fill(new Rectangle2D.Double(x0 - w * 0.04, y0 + h * 1.05, w * 1.08, h * 0.16));
        // шарики на зубцах
        for (double fx : new double[]{0, 0.5, 1}) {
            double bx = x0 + w * fx, by = (fx == 0.5) ? y0 : y0 + h * 0.25;
            // Each ball is 0.18r across and centred 0.07r above its tooth tip.
            g.fill(new Ellipse2D.Double(bx - r * 0.09, by - r * 0.16, r * 0.18, r * 0.18));
        }
    }

    /**
     * Anything that does not parse as hex, including null, becomes gray rather than failing the
     * whole emblem.
     */
    private static Color col(String hex) { try { return new Color(Integer.parseInt(hex.trim(), 16)); } catch (Exception e) { return Color.GRAY; } }

    // Рисунок флага в области b. mono — каждый цвет флага заменяется цветом monoColor с прозрачностью
    // по его яркости: рисунок остаётся различим по форме и плотности.
    // h — горизонтальные полосы, v — вертикальные; по умолчанию — три горизонтальные полосы.
    static void flagPattern(Graphics2D g, String spec, Rectangle2D b, boolean mono, Color monoColor) {
        String type = "h"; String[] cs = {"1F3A93", "FFFFFF", "B3261E"};
        // Without a colon the default horizontal tricolour is kept. The type is the text before
        // the first colon and is matched case-sensitively; an unknown type falls through to
        // horizontal stripes.
        if (spec != null && spec.contains(":")) { type = spec.substring(0, spec.indexOf(':')); cs = spec.substring(spec.indexOf(':') + 1).split(","); }
        Color[] c = new Color[cs.length];
        for (int i = 0; i < cs.length; i++) {
            Color k = col(cs[i]);
            if (mono) {
                float lum = (0.30f * k.getRed() + 0.59f * k.getGreen() + 0.11f * k.getBlue()) / 255f;
                // Alpha runs from 40 for white (lum 1) to 190 for black (lum 0). For B3261E, lum ≈
                // 0.31, so alpha ≈ 143.
                int a = (int) (40 + (1f - lum) * 150);                 // чем темнее цвет, тем плотнее
                k = new Color(monoColor.getRed(), monoColor.getGreen(), monoColor.getBlue(), Math.min(255, a));
            }
            c[i] = k;
        }
        double x = b.getX(), y = b.getY(), w = b.getWidth(), h = b.getHeight();
        switch (type) {
            // Each stripe is widened by half a unit so neighbouring fills overlap and leave no
            // seam between them.
            case "v" -> { for (int i = 0; i < c.length; i++) { g.setColor(c[i]); g.fill(new Rectangle2D.Double(x + w * i / c.length, y, w / c.length + 0.5, h)); } }
            case "nordic" -> {                                          // скандинавский крест, смещённый к древку
                // The nordic and cross types read c[1] unguarded, so their specs need at least two
                // colours. Other types substitute a default.
                g.setColor(c[0]); g.fill(b);
                g.setColor(c[1]); double t = w * 0.20;
                g.fill(new Rectangle2D.Double(x + w * 0.32 - t / 2, y, t, h));
                g.fill(new Rectangle2D.Double(x, y + h * 0.42 - t / 2, w, t));
                if (c.length > 2) { g.setColor(c[2]); double t2 = t * 0.5;
                    g.fill(new Rectangle2D.Double(x + w * 0.32 - t2 / 2, y, t2, h));
                    g.fill(new Rectangle2D.Double(x, y + h * 0.42 - t2 / 2, w, t2)); }
            }
            case "cross" -> {                                           // диагональный и прямой кресты
                g.setColor(c[0]); g.fill(b);
                g.setColor(c[1]); g.setStroke(new BasicStroke((float) (w * 0.22)));
                g.draw(new Line2D.Double(x, y, x + w, y + h));
                g.draw(new Line2D.Double(x + w, y, x, y + h));
                g.fill(new Rectangle2D.Double(x + w * 0.38, y, w * 0.24, h));
                g.fill(new Rectangle2D.Double(x, y + h * 0.38, w, h * 0.24));
                // поверх — те же кресты уже, третьим цветом
                g.setColor(c.length > 2 ? c[2] : c[1]); g.setStroke(new BasicStroke((float) (w * 0.07)));
                g.draw(new Line2D.Double(x, y, x + w, y + h));
                g.draw(new Line2D.Double(x + w, y, x, y + h));
                g.fill(new Rectangle2D.Double(x + w * 0.43, y, w * 0.14, h));
                g.fill(new Rectangle2D.Double(x, y + h * 0.43, w, h * 0.14));
            }
            case "crescent" -> {                                        // полумесяц со звездой
                g.setColor(c[0]); g.fill(b);
                Color s = c.length > 1 ? c[1] : Color.WHITE;
                double rr = w * 0.30, mx = x + w * 0.42, my = y + h * 0.42;
                Area moon = new Area(new Ellipse2D.Double(mx - rr, my - rr, rr * 2, rr * 2));
                // The inner circle is 0.8 of the outer one and shifted right by 0.25rr, so the
                // crescent opens to the right.
                double r2 = rr * 0.80; moon.subtract(new Area(new Ellipse2D.Double(mx - r2 + rr * 0.25, my - r2, r2 * 2, r2 * 2)));
                g.setColor(s); g.fill(moon);
                // мелкая звезда справа от полумесяца
                Path2D.Double st = new Path2D.Double(); double sx = mx + rr * 0.75, sy = my, sr = rr * 0.42;
                // This starts at angle 0, not -π/2 as in star(), so a point faces right toward the
                // crescent.
                for (int i = 0; i < 10; i++) { double a = i * Math.PI / 5; double rad = (i % 2 == 0) ? sr : sr * 0.42;
                    double px = sx + rad * Math.cos(a), py = sy + rad * Math.sin(a); if (i == 0) st.moveTo(px, py); else st.lineTo(px, py); }
                st.closePath(); g.fill(st);
            }
            case "swiss" -> {                                           // поле с прямым крестом в центре
                g.setColor(c[0]); g.fill(b); g.setColor(c.length > 1 ? c[1] : Color.WHITE);
                // For a 100×100 box the cross span is 60 and the arm thickness is 18.75. It is
                // centred at 0.45h, slightly above the middle.
                double s = Math.min(w, h) * 0.60, a = s / 3.2, mx = x + w / 2, my = y + h * 0.45;
                g.fill(new Rectangle2D.Double(mx - a / 2, my - s / 2, a, s));
                g.fill(new Rectangle2D.Double(mx - s / 2, my - a / 2, s, a));
            }
            case "czech" -> {                                           // две горизонтальные полосы и треугольник от древка
                g.setColor(c[0]); g.fill(new Rectangle2D.Double(x, y, w, h / 2));
                g.setColor(c.length > 1 ? c[1] : Color.RED); g.fill(new Rectangle2D.Double(x, y + h / 2, w, h / 2 + 1));
                Path2D.Double tri = new Path2D.Double(); tri.moveTo(x, y); tri.lineTo(x + w * 0.5, y + h / 2); tri.lineTo(x, y + h); tri.closePath();
                g.setColor(c.length > 2 ? c[2] : Color.BLUE); g.fill(tri);
            }
            case "greek" -> {                                           // 9 полос и крест в верхнем углу
                Color blue = c[0], white = c.length > 1 ? c[1] : Color.WHITE;
                for (int i = 0; i < 9; i++) { g.setColor(i % 2 == 0 ? blue : white); g.fill(new Rectangle2D.Double(x, y + h * i / 9.0, w, h / 9.0 + 0.5)); }
                // The canton covers the top five of nine stripes. The horizontal arm fills the
                // third stripe, from 2/9 to 3/9 of the height.
                g.setColor(blue); g.fill(new Rectangle2D.Double(x, y, w * 0.45, h * 5.0 / 9.0));
                g.setColor(white); // крест
                g.fill(new Rectangle2D.Double(x + w * 0.18, y, w * 0.09, h * 5.0 / 9.0));
                g.fill(new Rectangle2D.Double(x, y + h * 2.0 / 9.0, w * 0.45, h / 9.0));
            }
            default -> { for (int i = 0; i < c.length; i++) { g.setColor(c[i]); g.fill(new Rectangle2D.Double(x, y + h * i / c.length, w, h / c.length + 0.5)); } }
        }
    }
}
