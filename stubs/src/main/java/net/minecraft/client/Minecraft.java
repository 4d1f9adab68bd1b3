// Stand-in for Minecraft (not the real game): the client singleton (font, textures, game folder, local player, current screen).
package net.minecraft.client;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.Executor;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureManager;

import standin.Loop;

public class Minecraft implements Executor {
    /** The stand-in window: 640x360 GUI px drawn at scale 2 (1280x720 image). */
    public static final int GUI_WIDTH = 640, GUI_HEIGHT = 360, GUI_SCALE = 2;

    private static volatile Minecraft instance;

    /** font */
    public final Font f_91062_;
    /** gameDirectory */
    public final File f_91069_;
    /** level (the host sets it) */
    public ClientLevel f_91073_;
    /** player (the host sets it on login/switch) */
    public LocalPlayer f_91074_;
    /** screen */
    public Screen f_91080_;

    private final TextureManager textureManager = new TextureManager();

    private Minecraft(File gameDir) {
        this.f_91062_ = new Font();
        this.f_91069_ = gameDir;
    }

    /** Creates (or replaces) the client singleton for this game folder. */
    public static synchronized Minecraft standinStart(File gameDir) {
        instance = new Minecraft(gameDir);
        return instance;
    }

    /** getInstance (created with the game folder "run" if nobody started it: widget-only use). */
    public static Minecraft m_91087_() {
        Minecraft mc = instance;
        if (mc == null) {
            synchronized (Minecraft.class) {
                if (instance == null) instance = new Minecraft(new File("run"));
                mc = instance;
            }
        }
        return mc;
    }

    /** The singleton if started, else null (does not create it). */
    public static Minecraft standinInstanceOrNull() {
        return instance;
    }

    /** getTextureManager */
    public TextureManager m_91097_() {
        return textureManager;
    }

    /** setScreen: removed() on the old screen, then init the new one at the GUI size; null closes. */
    public void m_91152_(Screen screen) {
        Screen old = f_91080_;
        if (old != null) old.m_7861_();
        f_91080_ = screen;
        if (screen != null) {
            Loop.print("[screen] " + standinName(screen));
            screen.m_6575_(this, GUI_WIDTH, GUI_HEIGHT);
        } else {
            Loop.print("[screen] closed");
        }
    }

    /** Executor.execute: runs on the client thread (queued to Loop.CLIENT, drained by the host's tick). */
    @Override
    public void execute(Runnable task) {
        Loop.CLIENT.add(task);
    }

    /** Draws the current screen (renderBackground is the screen's own) into a fresh 1280x720 window image.
     *  With no screen: a dark image with the text "no screen". */
    public BufferedImage standinRender(int mouseX, int mouseY) {
        BufferedImage img = new BufferedImage(GUI_WIDTH * GUI_SCALE, GUI_HEIGHT * GUI_SCALE, BufferedImage.TYPE_INT_RGB);
        GuiGraphics g = new GuiGraphics(img, GUI_SCALE);
        try {
            g.m_280509_(0, 0, GUI_WIDTH, GUI_HEIGHT, 0xFF1E2228);
            Screen s = f_91080_;
            if (s != null) s.m_88315_(g, mouseX, mouseY, 0f);
            else g.m_280137_(f_91062_, "no screen", GUI_WIDTH / 2, GUI_HEIGHT / 2 - 4, 0xFFA0A0A0);
        } finally {
            g.standinDispose();
        }
        return img;
    }

    /** Simple class name of a screen (the full name for anonymous classes). */
    public static String standinName(Object o) {
        String n = o.getClass().getSimpleName();
        return n.isEmpty() ? o.getClass().getName() : n;
    }
}
