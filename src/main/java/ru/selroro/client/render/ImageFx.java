package ru.selroro.client.render;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * Обработка загруженных картинок для печатей, эмблем и фото: масштаб, вырезание фона,
 * перекраска в один цвет и обрезка пустых полей.
 *
 * Every method returns a new TYPE_INT_ARGB image and leaves its argument untouched, except fit,
 * which hands back the argument itself when it already fits.
 */
public final class ImageFx {
    private ImageFx() {}

    /**
     * Shrinks the image to fit inside maxW by maxH, keeping the aspect ratio and the alpha. It
     * never upscales: an image that already fits is returned as it is. A side never drops below
     * 1 px.
     */
    public static BufferedImage fit(BufferedImage img, int maxW, int maxH) {
        int w = img.getWidth(), h = img.getHeight();
        double k = Math.min(1.0, Math.min(Math.max(1, maxW) / (double) w, Math.max(1, maxH) / (double) h));
        if (k >= 1.0) return img;
        int nw = Math.max(1, (int) Math.round(w * k));
        int nh = Math.max(1, (int) Math.round(h * k));
        return scale(toArgb(img), nw, nh);
    }

    /**
     * Scales the image so it covers w by h, then crops the centre: the result is exactly w by h.
     * Small images are enlarged (a passport photo is always 96x128 or a smaller 3:4 size).
     */
    public static BufferedImage cover(BufferedImage img, int w, int h) {
        w = Math.max(1, w);
        h = Math.max(1, h);
        int sw = img.getWidth(), sh = img.getHeight();
        // The source window has the target aspect ratio and is as large as the source allows.
        int cw = sw, ch = sh;
        if ((long) sw * h > (long) sh * w) cw = Math.max(1, (int) Math.round(sh * (double) w / h));
        else ch = Math.max(1, (int) Math.round(sw * (double) h / w));
        int cx = (sw - cw) / 2, cy = (sh - ch) / 2;
        BufferedImage crop = toArgb(img).getSubimage(cx, cy, cw, ch);
        return scale(crop, w, h);
    }

    /** A new TYPE_INT_ARGB copy; later filters may change it in place. */
    public static BufferedImage toArgb(BufferedImage img) {
        BufferedImage out = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.setComposite(AlphaComposite.Src);
        g.drawImage(img, 0, 0, null);
        g.dispose();
        return out;
    }

    /**
     * Makes the solid background transparent. The background colour is the most common colour on
     * the image border; a flood fill starts from every border pixel near that colour and spreads
     * through pixels whose channels all lie within tol (0..255) of it. So white inside the
     * drawing (the middle of a letter O, a white star) is kept unless it touches the background.
     * Pixels bordering the removed area that are only a little further off (up to 2 * tol) get
     * partial alpha, which softens the cut edge. An image with no opaque border pixel comes back
     * unchanged.
     */
    public static BufferedImage removeBackground(BufferedImage img, int tol) {
        int w = img.getWidth(), h = img.getHeight();
        int[] px = pixels(img);
        tol = Math.max(0, Math.min(255, tol));
        int bg = borderColour(px, w, h);
        if (bg == 0) return pixelsToImage(px, w, h); // на краях нет непрозрачных пикселей

        boolean[] gone = new boolean[w * h];
        int[] queue = new int[w * h];
        int head = 0, tail = 0;
        // Затравка — все пиксели рамки, похожие на фон.
        for (int x = 0; x < w; x++) {
            tail = seed(px, gone, queue, tail, x, bg, tol);
            tail = seed(px, gone, queue, tail, (h - 1) * w + x, bg, tol);
        }
        for (int y = 1; y < h - 1; y++) {
            tail = seed(px, gone, queue, tail, y * w, bg, tol);
            tail = seed(px, gone, queue, tail, y * w + w - 1, bg, tol);
        }
        // 4-связная заливка.
        while (head < tail) {
            int i = queue[head++];
            int x = i % w, y = i / w;
            if (x > 0) tail = seed(px, gone, queue, tail, i - 1, bg, tol);
            if (x < w - 1) tail = seed(px, gone, queue, tail, i + 1, bg, tol);
            if (y > 0) tail = seed(px, gone, queue, tail, i - w, bg, tol);
            if (y < h - 1) tail = seed(px, gone, queue, tail, i + w, bg, tol);
        }

        int[] out = px.clone();
        int soft = Math.max(1, tol);
        for (int i = 0; i < out.length; i++) {
            if (gone[i]) { out[i] = 0; continue; }
            // Край рисунка: полупрозрачность пропорциональна отличию от фона.
            int x = i % w, y = i / w;
            boolean edge = (x > 0 && gone[i - 1]) || (x < w - 1 && gone[i + 1])
                    || (y > 0 && gone[i - w]) || (y < h - 1 && gone[i + w]);
            if (!edge) continue;
            int d = dist(px[i], bg);
            if (d < tol + soft) {
                int a = px[i] >>> 24;
                a = a * (d - tol) / soft;
                out[i] = (Math.max(0, a) << 24) | (px[i] & 0xFFFFFF);
            }
        }
        return pixelsToImage(out, w, h);
    }

    /**
     * Turns the picture into a one-colour impression. Pixels darker than thr (luminance 0..1)
     * take the ink colour rgb (low 24 bits); lighter ones become transparent. Transparent pixels
     * stay transparent, and the source alpha is kept. Just below the threshold the ink fades in
     * over 0.08 of luminance, so edges stay smooth.
     */
    public static BufferedImage inkify(BufferedImage img, int rgb, double thr) {
        int w = img.getWidth(), h = img.getHeight();
        int[] px = pixels(img);
        int ink = rgb & 0xFFFFFF;
        for (int i = 0; i < px.length; i++) {
            int p = px[i];
            int a = p >>> 24;
            if (a == 0) { px[i] = 0; continue; }
            double lum = (0.299 * ((p >> 16) & 0xFF) + 0.587 * ((p >> 8) & 0xFF) + 0.114 * (p & 0xFF)) / 255.0;
            if (lum >= thr) { px[i] = 0; continue; }
            double k = Math.min(1.0, (thr - lum) / 0.08);
            int na = (int) Math.round(a * k);
            px[i] = na == 0 ? 0 : (na << 24) | ink;
        }
        return pixelsToImage(px, w, h);
    }

    /**
     * Trims fully transparent rows and columns from every side. A fully transparent image is
     * returned as a same-size copy, never as 0x0.
     */
    public static BufferedImage autoCrop(BufferedImage img) {
        int w = img.getWidth(), h = img.getHeight();
        int[] px = pixels(img);
        int minX = w, minY = h, maxX = -1, maxY = -1;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if ((px[y * w + x] >>> 24) == 0) continue;
                if (x < minX) minX = x;
                if (x > maxX) maxX = x;
                if (y < minY) minY = y;
                if (y > maxY) maxY = y;
            }
        }
        if (maxX < 0) return pixelsToImage(px, w, h);
        int cw = maxX - minX + 1, ch = maxY - minY + 1;
        int[] out = new int[cw * ch];
        for (int y = 0; y < ch; y++) System.arraycopy(px, (minY + y) * w + minX, out, y * cw, cw);
        return pixelsToImage(out, cw, ch);
    }

    // ---- helpers ----

    /**
     * Resamples to w by h. A big reduction is done in halving steps, so fine lines are averaged
     * instead of skipped.
     */
    private static BufferedImage scale(BufferedImage src, int w, int h) {
        BufferedImage cur = src;
        int cw = src.getWidth(), ch = src.getHeight();
        while (cw / 2 >= w && ch / 2 >= h) {
            cw /= 2;
            ch /= 2;
            cur = draw(cur, cw, ch);
        }
        return cw == w && ch == h && cur != src ? cur : draw(cur, w, h);
    }

    private static BufferedImage draw(BufferedImage src, int w, int h) {
        // Промежуточный холст с предумноженной альфой: у прозрачных краёв не появляется тёмная кайма.
        BufferedImage pre = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB_PRE);
        Graphics2D g = pre.createGraphics();
        g.setComposite(AlphaComposite.Src);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.drawImage(src, 0, 0, w, h, null);
        g.dispose();
        return toArgb(pre);
    }

    private static int[] pixels(BufferedImage img) {
        int w = img.getWidth(), h = img.getHeight();
        return img.getRGB(0, 0, w, h, null, 0, w);
    }

    private static BufferedImage pixelsToImage(int[] px, int w, int h) {
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        out.setRGB(0, 0, w, h, px, 0, w);
        return out;
    }

    /** Largest channel difference, 0..255; alpha is not compared. */
    private static int dist(int a, int b) {
        int dr = Math.abs(((a >> 16) & 0xFF) - ((b >> 16) & 0xFF));
        int dg = Math.abs(((a >> 8) & 0xFF) - ((b >> 8) & 0xFF));
        int db = Math.abs((a & 0xFF) - (b & 0xFF));
        return Math.max(dr, Math.max(dg, db));
    }

    /**
     * Queues pixel i when it is not taken yet and is background-like: almost transparent, or
     * within tol of bg.
     */
    private static int seed(int[] px, boolean[] gone, int[] queue, int tail, int i, int bg, int tol) {
        if (gone[i]) return tail;
        int p = px[i];
        if ((p >>> 24) >= 16 && dist(p, bg) > tol) return tail;
        gone[i] = true;
        queue[tail] = i;
        return tail + 1;
    }

    /**
     * The background colour: the fullest 5-bit-per-channel bucket among the opaque border pixels,
     * averaged, with alpha 255. Returns 0 when the border has no opaque pixel.
     */
    private static int borderColour(int[] px, int w, int h) {
        int[] count = new int[1 << 15];
        long[] sum = new long[(1 << 15) * 3];
        int best = -1;
        for (int i = 0; i < px.length; i++) {
            int x = i % w, y = i / w;
            if (x != 0 && x != w - 1 && y != 0 && y != h - 1) {
                // Jump to the right border of an inner row.
                i = y * w + w - 2;
                continue;
            }
            int p = px[i];
            if ((p >>> 24) < 128) continue;
            int r = (p >> 16) & 0xFF, g = (p >> 8) & 0xFF, b = p & 0xFF;
            int key = ((r >> 3) << 10) | ((g >> 3) << 5) | (b >> 3);
            count[key]++;
            sum[key * 3] += r;
            sum[key * 3 + 1] += g;
            sum[key * 3 + 2] += b;
            if (best < 0 || count[key] > count[best]) best = key;
        }
        if (best < 0) return 0;
        int n = count[best];
        int r = (int) (sum[best * 3] / n), g = (int) (sum[best * 3 + 1] / n), b = (int) (sum[best * 3 + 2] / n);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }
}
