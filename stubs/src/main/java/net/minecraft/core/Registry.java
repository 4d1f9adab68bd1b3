// Stand-in for Minecraft (not the real game): marker type of a registry, used only in registry keys.
package net.minecraft.core;

public interface Registry<T> {
}
