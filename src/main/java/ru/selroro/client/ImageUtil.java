/*
 * Turns images into PNG bytes that fit a byte budget. Each method shrinks or simplifies the image
 * step by step and returns the first encoding that fits, or throws an IOException once its steps
 * run out. Stamps are scaled down only; photos are cropped to fixed portrait sizes and posterised,
 * and other images are fitted through ImageFx.
 */
package ru.selroro.client;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import ru.selroro.L;
import ru.selroro.client.render.ImageFx;
import ru.selroro.model.Limits;

public final class ImageUtil {
    private ImageUtil() {}

    /**
     * The preview is decoded from png itself, so it shows exactly what was encoded.
     */
    public record Loaded(byte[] png, BufferedImage preview) {}

    public static Loaded loadForStamp(Path file) throws IOException {
        if (!Files.isRegularFile(file)) throw new IOException(L.t("Файл не найден"));
        // Anything over 20,000,000 bytes is refused before decoding.
        if (Files.size(file) > 20_000_000L) throw new IOException(L.t("Файл слишком большой"));
        BufferedImage src;
        try (InputStream in = Files.newInputStream(file)) {
            src = ImageIO.read(in);
        }
        if (src == null) throw new IOException(L.t("Не удалось прочитать изображение (нужен PNG)"));

        // The sides tried are 128, 96, 72, 54, 40 and 30; the next step, 22, falls below 24 and
        // ends the loop. The first encoding within Limits.STAMP_PNG_BYTES wins.
        for (int side = 128; side >= 24; side = side * 3 / 4) {
            BufferedImage scaled = scaleToFit(src, side);
            byte[] png = encode(scaled);
            if (png.length <= Limits.STAMP_PNG_BYTES) {
                return new Loaded(png, ImageIO.read(new ByteArrayInputStream(png)));
            }
        }
        throw new IOException(L.t("Изображение слишком сложное, упростите его"));
    }

    private static BufferedImage scaleToFit(BufferedImage src, int side) {
        // k is capped at 1, so small images are never enlarged. For example, a 400x200 image at
        // side 128 gives k 0.32 and a 128x64 result; the Math.max(1, ...) calls keep both sides at
        // least 1 pixel.
        double k = Math.min(1.0, side / (double) Math.max(src.getWidth(), src.getHeight()));
        int w = Math.max(1, (int) Math.round(src.getWidth() * k));
        int h = Math.max(1, (int) Math.round(src.getHeight() * k));
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.drawImage(src, 0, 0, w, h, null);
        g.dispose();
        return out;
    }

    static byte[] encode(BufferedImage img) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        if (!ImageIO.write(img, "png", bos)) {
            throw new IOException(L.t("Не удалось закодировать PNG"));
        }
        return bos.toByteArray();
    }

    public static byte[] pngUnder(BufferedImage img, int maxBytes, int startSide) throws IOException {
        // The side shrinks by a fifth each step with integer division: startSide 100 tries 100,
        // 80, 64, 51, 40, 32, 25, 20 and 16, then stops at 12.
        for (int side = startSide; side >= 16; side = side * 4 / 5) {
            byte[] png = encode(ImageFx.fit(img, side, side));
            if (png.length <= maxBytes) return png;
        }
        throw new IOException(L.t("Изображение слишком сложное, упростите его"));
    }

    public static byte[] photoPng(BufferedImage src, int maxBytes) throws IOException {
        int[][] sizes = {{96, 128}, {84, 112}, {72, 96}, {60, 80}, {48, 64}};
        int[] levels = {64, 32, 16};
        // This makes 15 attempts, tried size-first: every level of the largest size runs before
        // the image gets smaller.
        for (int[] sz : sizes) {
            BufferedImage c = ImageFx.cover(src, sz[0], sz[1]);
            for (int lv : levels) {
                byte[] png = encode(posterize(c, lv));
                if (png.length <= maxBytes) return png;
            }
        }
        throw new IOException(L.t("Не удалось уменьшить фото до допустимого размера"));
    }

    static BufferedImage posterize(BufferedImage src, int levels) {
        BufferedImage out = new BufferedImage(
                src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB);
        // Each channel is snapped to the middle of its band of width step. With 16 levels (step
        // 16), a value of 130 becomes 128 + 8 = 136. Math.min catches sizes that do not divide
        // 256: step 3 turns 255 into 256, which is clamped to 255. The RGB output drops alpha.
        int step = Math.max(1, 256 / levels);
        for (int y = 0; y < src.getHeight(); y++) {
            for (int x = 0; x < src.getWidth(); x++) {
                int p = src.getRGB(x, y);
                int r = ((p >> 16) & 0xFF) / step * step + step / 2;
                int g = ((p >> 8) & 0xFF) / step * step + step / 2;
                int b = (p & 0xFF) / step * step + step / 2;
                out.setRGB(x, y, (Math.min(255, r) << 16) | (Math.min(255, g) << 8) | Math.min(255, b));
            }
        }
        return out;
    }
}
