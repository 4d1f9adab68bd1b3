// Stand-in for Minecraft (not the real game): a texture backed by a NativeImage; "upload" snapshots the pixels for drawing.
package net.minecraft.client.renderer.texture;

import java.awt.image.BufferedImage;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture implements AutoCloseable {
    private NativeImage pixels;
    private BufferedImage uploaded;

    public DynamicTexture(NativeImage pixels) {
        this.pixels = pixels;
        m_117985_();
    }

    /** getPixels (null once closed). */
    public NativeImage m_117991_() {
        return pixels;
    }

    /** upload: what GuiGraphics draws is the state of the pixels at the last upload. */
    public void m_117985_() {
        if (pixels == null || pixels.isClosed()) return;
        uploaded = pixels.standinToBufferedImage();
    }

    @Override
    public void close() {
        if (pixels != null) pixels.close();
        pixels = null;
        uploaded = null;
    }

    /** The image as last uploaded (ARGB), or null when closed. */
    public BufferedImage standinUploaded() { return uploaded; }
}
