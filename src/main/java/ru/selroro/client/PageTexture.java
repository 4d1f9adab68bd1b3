/*
 * Keeps one GPU texture that mirrors a BufferedImage for drawing. set allocates a new texture only
 * when there is none or the size changed, then copies the pixels and uploads them. close releases
 * the registered texture, and the caller is expected to call it when the texture is no longer
 * needed.
 */
package ru.selroro.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.image.BufferedImage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

public final class PageTexture {
    private DynamicTexture tex;
    private ResourceLocation id;
    /**
     * w and h record the size of the current texture; set compares them to decide whether to
     * reallocate.
     */
    public int w, h;

    public boolean ready() { return tex != null; }
    public ResourceLocation id() { return id; }

    public void set(BufferedImage img) {
        int iw = img.getWidth(), ih = img.getHeight();
        if (tex == null || iw != w || ih != h) {
            close();
            NativeImage ni = new NativeImage(NativeImage.Format.RGBA, iw, ih, false);
            tex = new DynamicTexture(ni);
            id = Minecraft.m_91087_().m_91097_().m_118490_("signedsealed_tex", tex);
            w = iw;
            h = ih;
        }
        NativeImage ni = tex.m_117991_();
        // Without a backing image, set returns and leaves the texture contents as they were.
        if (ni == null) return;
        int[] px = img.getRGB(0, 0, iw, ih, null, 0, iw); // ARGB
        for (int y = 0; y < ih; y++) {
            int row = y * iw;
            for (int x = 0; x < iw; x++) {
                int argb = px[row + x];
                // Red and blue are swapped while alpha and green stay in place: 0x80112233 becomes
                // 0x80332211.
                int abgr = (argb & 0xFF00FF00) | ((argb >> 16) & 0xFF) | ((argb & 0xFF) << 16);
                ni.m_84988_(x, y, abgr);
            }
        }
        tex.m_117985_();
    }

    public void close() {
        if (tex != null) {
            Minecraft.m_91087_().m_91097_().m_118513_(id);
            tex = null;
            id = null;
        }
    }
}
