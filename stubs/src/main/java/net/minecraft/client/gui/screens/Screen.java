// Stand-in for Minecraft (not the real game): a GUI screen holding widgets, routing mouse/keyboard input and drawing them.
package net.minecraft.client.gui.screens;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.Component;

public abstract class Screen implements GuiEventListener, Renderable {
    /** title */
    protected final Component f_96539_;
    /** minecraft */
    protected Minecraft f_96541_;
    /** width */
    public int f_96543_;
    /** height */
    public int f_96544_;
    /** font */
    protected Font f_96547_;

    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<Renderable> renderables = new ArrayList<>();
    private GuiEventListener focused;
    private boolean dragging;
    private GuiEventListener standinLastClicked;

    protected Screen(Component title) {
        this.f_96539_ = title;
    }

    public Component getTitle() { return f_96539_; }

    // ---------------------------------------------------------------- lifecycle

    /** init(minecraft, width, height): called by setScreen; sets the fields and builds the widgets. */
    public final void m_6575_(Minecraft minecraft, int width, int height) {
        this.f_96541_ = minecraft;
        this.f_96547_ = minecraft.f_91062_;
        this.f_96543_ = width;
        this.f_96544_ = height;
        m_232761_();
    }

    /** init: build the widgets. */
    protected void m_7856_() {}

    /** rebuildWidgets: clear widgets and focus, then init. */
    protected void m_232761_() {
        m_169413_();
        m_7522_(null);
        m_7856_();
    }

    /** clearWidgets */
    protected void m_169413_() {
        children.clear();
        renderables.clear();
    }

    /** addRenderableWidget */
    protected <T extends GuiEventListener & Renderable & NarratableEntry> T m_142416_(T widget) {
        renderables.add(widget);
        children.add(widget);
        return widget;
    }

    /** removed: the screen is being replaced or closed. */
    public void m_7861_() {}

    /** onClose: default closes the screen. */
    public void m_7379_() {
        f_96541_.m_91152_(null);
    }

    /** onFilesDrop */
    public void m_7400_(List<Path> files) {}

    /** isPauseScreen */
    public boolean m_7043_() { return true; }

    public boolean shouldCloseOnEsc() { return true; }

    // ---------------------------------------------------------------- drawing

    /** render: draws every renderable in insertion order. */
    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        for (Renderable r : new ArrayList<>(renderables)) r.m_88315_(g, mouseX, mouseY, partialTick);
    }

    /** renderBackground: the dark in-game backdrop. */
    public void m_280273_(GuiGraphics g) {
        g.m_280024_(0, 0, f_96543_, f_96544_, 0xC0101010, 0xD0101010);
    }

    // ---------------------------------------------------------------- children and focus

    /** children */
    public List<? extends GuiEventListener> m_6702_() {
        return Collections.unmodifiableList(children);
    }

    /** getFocused */
    public GuiEventListener m_7222_() { return focused; }

    /** setFocused(child): unfocuses the old child, focuses the new one. */
    public void m_7522_(GuiEventListener listener) {
        if (focused != null && focused != listener) focused.setFocused(false);
        if (listener != null) listener.setFocused(true);
        focused = listener;
    }

    public void setDragging(boolean dragging) { this.dragging = dragging; }

    @Override
    public void setFocused(boolean focused) {}

    /** The child that took the last click through Screen.mouseClicked (for the console's report), or null. */
    public GuiEventListener standinLastClicked() { return standinLastClicked; }

    public void standinClearLastClicked() { standinLastClicked = null; }

    private GuiEventListener childAt(double x, double y) {
        for (GuiEventListener c : new ArrayList<>(children)) if (c.m_5953_(x, y)) return c;
        return null;
    }

    // ---------------------------------------------------------------- input

    /** mouseClicked: the first child that takes the click gets focus (and dragging for the left button); stop there. */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        for (GuiEventListener c : new ArrayList<>(children)) {
            if (c.m_6375_(mouseX, mouseY, button)) {
                standinLastClicked = c;
                // A press handler may have rebuilt the widgets (or closed the screen): only focus a child still here.
                if (children.contains(c)) m_7522_(c);
                if (button == 0) setDragging(true);
                return true;
            }
        }
        return false;
    }

    /** mouseReleased: ends dragging; goes to the child under the pointer. */
    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        setDragging(false);
        GuiEventListener c = childAt(mouseX, mouseY);
        return c != null && c.m_6348_(mouseX, mouseY, button);
    }

    /** mouseDragged: goes to the focused child while dragging with the left button. */
    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return focused != null && dragging && button == 0 && focused.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    /** mouseScrolled: goes to the child under the pointer. */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        GuiEventListener c = childAt(mouseX, mouseY);
        return c != null && c.m_6050_(mouseX, mouseY, delta);
    }

    /** keyPressed: Esc closes (onClose); else the focused child; Tab moves focus. */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256 && shouldCloseOnEsc()) {
            m_7379_();
            return true;
        }
        if (focused != null && focused.m_7933_(keyCode, scanCode, modifiers)) return true;
        if (keyCode == 258) {
            cycleFocus((modifiers & 1) == 0);
            return true;
        }
        return false;
    }

    /** charTyped: goes to the focused child. */
    @Override
    public boolean m_5534_(char c, int modifiers) {
        return focused != null && focused.m_5534_(c, modifiers);
    }

    private void cycleFocus(boolean forward) {
        List<GuiEventListener> cands = new ArrayList<>();
        for (GuiEventListener c : children)
            if (!(c instanceof AbstractWidget w) || (w.f_93623_ && w.f_93624_)) cands.add(c);
        if (cands.isEmpty()) return;
        int i = cands.indexOf(focused);
        int next = i < 0 ? (forward ? 0 : cands.size() - 1) : Math.floorMod(i + (forward ? 1 : -1), cands.size());
        m_7522_(cands.get(next));
    }

    /** hasControlDown */
    public static boolean m_96637_() {
        return InputConstants.m_84830_(0L, InputConstants.KEY_LCONTROL) || InputConstants.m_84830_(0L, InputConstants.KEY_RCONTROL);
    }
}
