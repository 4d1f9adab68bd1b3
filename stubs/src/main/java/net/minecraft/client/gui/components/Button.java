// Stand-in for Minecraft (not the real game): a button that runs its OnPress callback when pressed.
package net.minecraft.client.gui.components;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class Button extends AbstractButton {
    /** DEFAULT_NARRATION */
    protected static final CreateNarration f_252438_ = Supplier::get;

    protected final OnPress onPress;

    protected Button(int x, int y, int width, int height, Component message, OnPress onPress, CreateNarration createNarration) {
        super(x, y, width, height, message);
        // The createNarration argument is ignored in this stub; the game keeps it to build the
        // button's narration message.
        this.onPress = onPress;
    }

    @Override
    public void onPress() {
        onPress.m_93750_(this);
    }

    @FunctionalInterface
    public interface OnPress {
        void m_93750_(Button button);
    }

    @FunctionalInterface
    public interface CreateNarration {
        MutableComponent createNarrationMessage(Supplier<MutableComponent> defaultMessage);
    }
}
