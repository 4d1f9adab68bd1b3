// Stand-in for Minecraft (not the real game): the one vanilla sound the mod plays.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    /** UI_LOOM_SELECT_PATTERN */
    public static final SoundEvent f_12491_ = new SoundEvent(new ResourceLocation("minecraft", "ui.loom.select_pattern"));

    private SoundEvents() {}
}
