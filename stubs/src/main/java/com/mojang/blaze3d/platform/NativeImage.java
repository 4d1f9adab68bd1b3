// Stand-in for Minecraft (not the real game): an in-memory image whose pixels are ABGR ints (no native memory).
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;

public final class NativeImage implements AutoCloseable {
    public enum Format { RGBA, RGB }

    private final Format format;
    private final int width;
    private final int height;
    private int[] pixels;

    public NativeImage(Format format, int width, int height, boolean useCalloc) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("Invalid image size " + width + "x" + height);
        this.format = format;
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    private int index(int x, int y) {
        if (pixels == null) throw new IllegalStateException("Image is not allocated.");
        if (x < 0 || y < 0 || x >= width || y >= height)
            throw new IllegalArgumentException(String.format("(%s, %s) outside of image bounds (%s, %s)", x, y, width, height));
        return y * width + x;
    }

    /** setPixelRGBA: the value is ABGR (alpha high byte, red low byte). */
    public void m_84988_(int x, int y, int abgr) {
        pixels[index(x, y)] = abgr;
    }

    public boolean isClosed() { return pixels == null; }

    @Override
    public void close() {
        pixels = null;
    }

    /** The pixels as an ARGB BufferedImage (what the stand-in GuiGraphics draws). */
    public BufferedImage standinToBufferedImage() {
        if (pixels == null) throw new IllegalStateException("Image is not allocated.");
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        int[] argb = new int[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int a = format == Format.RGB ? 0xFF000000 : (p & 0xFF000000);
            argb[i] = a | (p & 0x0000FF00) | ((p & 0xFF) << 16) | ((p >> 16) & 0xFF);
        }
        img.setRGB(0, 0, width, height, argb, 0, width);
        return img;
    }
}
