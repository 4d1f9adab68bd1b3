// Stand-in for Minecraft (not the real game): a creative tab with a title and a generator of its items.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ItemLike;

public class CreativeModeTab {
    private final Component title;
    private final DisplayItemsGenerator generator;
    private ResourceLocation id;

    private CreativeModeTab(Builder b) {
        this.title = b.title;
        this.generator = b.generator;
    }

    /** Forge's no-argument builder. */
    public static Builder builder() { return new Builder(); }

    /** getDisplayName */
    public Component m_40786_() { return title; }

    /** The tab's items: runs the display generator. */
    public List<ItemStack> displayItems() {
        List<ItemStack> out = new ArrayList<>();
        generator.accept(new ItemDisplayParameters(), stack -> {
            if (stack.m_41619_()) throw new IllegalArgumentException("empty stack added to creative tab " + id);
            out.add(stack);
        });
        return Collections.unmodifiableList(out);
    }

    /** The registry id (set when the tab is registered). */
    public ResourceLocation getId() { return id; }

    public void setId(ResourceLocation id) { this.id = id; }

    @Override
    public String toString() { return "CreativeModeTab[" + id + "]"; }

    public static class Builder {
        private Component title = Component.m_237113_("");
        private DisplayItemsGenerator generator = (params, output) -> {};

        /** title */
        public Builder m_257941_(Component title) { this.title = title; return this; }

        /** icon */
        public Builder m_257737_(Supplier<ItemStack> icon) { return this; }

        /** displayItems */
        public Builder m_257501_(DisplayItemsGenerator generator) { this.generator = generator; return this; }

        /** build */
        public CreativeModeTab m_257652_() { return new CreativeModeTab(this); }
    }

    @FunctionalInterface
    public interface DisplayItemsGenerator {
        void accept(ItemDisplayParameters params, Output output);
    }

    public record ItemDisplayParameters() {}

    @FunctionalInterface
    public interface Output {
        void accept(ItemStack stack);

        /** accept(ItemLike): adds one of the item. */
        default void m_246326_(ItemLike item) { accept(new ItemStack(item)); }
    }
}
