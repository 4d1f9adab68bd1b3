// Stand-in for Minecraft (not the real game): draws fills, gradients, text and dynamic textures into the window image (Java2D).
package net.minecraft.client.gui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.Deque;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

public class GuiGraphics {
    private static java.awt.Font glyphFont;
    private static java.awt.Font fallbackFont;

    private final Graphics2D g;
    private final double scale;
    private final PoseStack pose = new PoseStack();
    private final Deque<Rectangle> scissors = new ArrayDeque<>();
    private float tintR = 1, tintG = 1, tintB = 1, tintA = 1;

    public GuiGraphics(BufferedImage image, int scale) {
        this.scale = Math.max(1, scale);
        this.g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
    }

    /** Ends drawing (releases the Java2D context). */
    public void standinDispose() { g.dispose(); }

    // ---------------------------------------------------------------- state

    /** pose */
    public PoseStack m_280168_() { return pose; }

    /** setColor: tint for textured draws (only alpha and a per-channel multiply of blits are honoured). */
    public void m_280246_(float r, float gr, float b, float a) {
        tintR = r; tintG = gr; tintB = b; tintA = a;
    }

    /** enableScissor: clips later draws to this GUI rect (intersected with the enclosing one); pose is not applied. */
    public void m_280588_(int x1, int y1, int x2, int y2) {
        Rectangle r = new Rectangle(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
        Rectangle top = scissors.peek();
        if (top != null) {
            r = r.intersection(top);
            if (r.width < 0 || r.height < 0) r = new Rectangle(r.x, r.y, 0, 0);
        }
        scissors.push(r);
    }

    /** disableScissor: back to the enclosing clip. */
    public void m_280618_() {
        if (scissors.isEmpty()) throw new IllegalStateException("Scissor stack underflow");
        scissors.pop();
    }

    private Graphics2D prep() {
        g.setTransform(new AffineTransform());
        g.scale(scale, scale);
        Rectangle clip = scissors.peek();
        if (clip != null) g.setClip(clip.x, clip.y, clip.width, clip.height);
        else g.setClip(null);
        Matrix4f m = pose.standinMatrix();
        AffineTransform at = new AffineTransform(m.m00(), m.m01(), m.m10(), m.m11(), m.m30(), m.m31());
        g.transform(at);
        boolean rotated = Math.abs(at.getShearX()) > 1e-6 || Math.abs(at.getShearY()) > 1e-6;
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                rotated ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setComposite(AlphaComposite.SrcOver);
        g.setPaint(null);
        return g;
    }

    // ---------------------------------------------------------------- shapes

    /** fill: solid ARGB rect, corners swapped if reversed. */
    public void m_280509_(int x1, int y1, int x2, int y2, int argb) {
        if ((argb >>> 24) == 0) return;
        int ax = Math.min(x1, x2), bx = Math.max(x1, x2), ay = Math.min(y1, y2), by = Math.max(y1, y2);
        if (ax == bx || ay == by) return;
        Graphics2D g2 = prep();
        g2.setColor(new Color(argb, true));
        g2.fill(new Rectangle2D.Double(ax, ay, bx - ax, by - ay));
    }

    /** fillGradient: vertical gradient from argbTop to argbBottom. */
    public void m_280024_(int x1, int y1, int x2, int y2, int argbTop, int argbBottom) {
        if ((argbTop >>> 24) == 0 && (argbBottom >>> 24) == 0) return;
        int ax = Math.min(x1, x2), bx = Math.max(x1, x2), ay = Math.min(y1, y2), by = Math.max(y1, y2);
        if (ax == bx || ay == by) return;
        Graphics2D g2 = prep();
        g2.setPaint(new GradientPaint(0, ay, new Color(argbTop, true), 0, by, new Color(argbBottom, true)));
        g2.fill(new Rectangle2D.Double(ax, ay, bx - ax, by - ay));
        g2.setPaint(null);
    }

    /** renderOutline: 1 px frame inside (x, y, width, height). */
    public void m_280637_(int x, int y, int width, int height, int argb) {
        m_280509_(x, y, x + width, y + 1, argb);
        m_280509_(x, y + height - 1, x + width, y + height, argb);
        m_280509_(x, y + 1, x + 1, y + height - 1, argb);
        m_280509_(x + width - 1, y + 1, x + width, y + height - 1, argb);
    }

    // ---------------------------------------------------------------- text

    /** drawString: returns the x after the text; null text draws nothing. */
    public int m_280056_(Font font, String text, int x, int y, int argb, boolean dropShadow) {
        if (text == null) return 0;
        int color = Font.adjustColor(argb);
        if (dropShadow) {
            int shadow = ((color & 0xFCFCFC) >> 2) | (color & 0xFF000000);
            glyphs(font, text, x + 1, y + 1, shadow);
        }
        int end = glyphs(font, text, x, y, color);
        return dropShadow ? end + 1 : end;
    }

    /** drawCenteredString (with shadow), centred with Font.width. */
    public void m_280137_(Font font, String text, int centerX, int y, int argb) {
        if (text == null) return;
        m_280056_(font, text, centerX - font.m_92895_(text) / 2, y, argb, true);
    }

    private int glyphs(Font font, String text, int x, int y, int color) {
        Graphics2D g2 = prep();
        g2.setColor(new Color(color, true));
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        ensureFonts();
        int cx = x;
        boolean format = false;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            i += Character.charCount(cp);
            if (format) { format = false; continue; }
            // A '§' code and the character after it are skipped and the colour stays as given,
            // whereas the game applies such formatting codes (colour, bold and so on) when drawing
            // a string.
            if (cp == '\u00A7' && i < text.length()) { format = true; continue; }
            if (cp != ' ' && cp != '\n' && !Character.isISOControl(cp)) {
                java.awt.Font f = glyphFont.canDisplay(cp) ? glyphFont : fallbackFont;
                g2.setFont(f);
                // Each glyph comes from a Java2D system font rather than the game's bitmap font,
                // so the drawn pixels differ from the game even though the advance is fixed.
                g2.drawString(new String(Character.toChars(cp)), (float) cx, (float) y + 7f);
            }
            cx += font.advance(cp);
        }
        return cx;
    }

    private static synchronized void ensureFonts() {
        if (glyphFont != null) return;
        java.awt.Font mono = new java.awt.Font("DejaVu Sans Mono", java.awt.Font.PLAIN, 1);
        if (!"DejaVu Sans Mono".equals(mono.getFamily())) mono = new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 1);
        glyphFont = mono.deriveFont(9.5f);
        fallbackFont = new java.awt.Font(java.awt.Font.DIALOG, java.awt.Font.PLAIN, 1).deriveFont(8.5f);
    }

    // ---------------------------------------------------------------- textures

    /** blit: region (u, v, uWidth, vHeight) of a texture of size texWidth x texHeight, scaled into (x, y, width, height). */
    public void m_280411_(ResourceLocation tex, int x, int y, int width, int height, float u, float v,
                          int uWidth, int vHeight, int texWidth, int texHeight) {
        if (width <= 0 || height <= 0 || uWidth <= 0 || vHeight <= 0 || texWidth <= 0 || texHeight <= 0) return;
        float alpha = Math.max(0f, Math.min(1f, tintA));
        if (alpha <= 0f) return;
        BufferedImage img = Minecraft.m_91087_().m_91097_().standinImage(tex);
        Graphics2D g2 = prep();
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
        g2.clip(new Rectangle2D.Double(x, y, width, height));
        if (img == null) {
            // missing texture: magenta/black checker
            int hw = Math.max(1, width / 2), hh = Math.max(1, height / 2);
            g2.setColor(new Color(0xF800F8));
            g2.fill(new Rectangle2D.Double(x, y, width, height));
            g2.setColor(Color.BLACK);
            g2.fill(new Rectangle2D.Double(x + hw, y, width - hw, hh));
            g2.fill(new Rectangle2D.Double(x, y + hh, hw, height - hh));
            return;
        }
        if (tintR != 1f || tintG != 1f || tintB != 1f) img = tinted(img, tintR, tintG, tintB);
        int iw = img.getWidth(), ih = img.getHeight();
        double sx = u * (double) iw / texWidth, sy = v * (double) ih / texHeight;
        double sw = uWidth * (double) iw / texWidth, sh = vHeight * (double) ih / texHeight;
        double kx = width / sw, ky = height / sh;
        int x0 = Math.max(0, (int) Math.floor(sx)), y0 = Math.max(0, (int) Math.floor(sy));
        int x1 = Math.min(iw, (int) Math.ceil(sx + sw)), y1 = Math.min(ih, (int) Math.ceil(sy + sh));
        if (x1 <= x0 || y1 <= y0) return;
        AffineTransform at = new AffineTransform();
        at.translate(x + (x0 - sx) * kx, y + (y0 - sy) * ky);
        at.scale(kx, ky);
        g2.drawImage(img.getSubimage(x0, y0, x1 - x0, y1 - y0), at, null);
    }

    private static BufferedImage tinted(BufferedImage src, float r, float gr, float b) {
        BufferedImage out = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_ARGB);
        for (int yy = 0; yy < src.getHeight(); yy++)
            for (int xx = 0; xx < src.getWidth(); xx++) {
                int p = src.getRGB(xx, yy);
                int cr = Math.min(255, (int) (((p >> 16) & 0xFF) * r));
                int cg = Math.min(255, (int) (((p >> 8) & 0xFF) * gr));
                int cb = Math.min(255, (int) ((p & 0xFF) * b));
                out.setRGB(xx, yy, (p & 0xFF000000) | (cr << 16) | (cg << 8) | cb);
            }
        return out;
    }
}
