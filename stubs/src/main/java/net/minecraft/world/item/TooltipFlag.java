// Stand-in for Minecraft (not the real game): whether advanced tooltips are on.
package net.minecraft.world.item;

public interface TooltipFlag {
    TooltipFlag NORMAL = () -> false;

    boolean m_7050_();
}
