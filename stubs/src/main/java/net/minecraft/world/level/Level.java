// Stand-in for Minecraft (not the real game): a world side (client or server); no blocks are simulated.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;

import standin.Loop;

public class Level {
    public final boolean f_46443_;

    protected Level(boolean clientSide) { this.f_46443_ = clientSide; }

    public void m_5594_(Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        Loop.print("[sound] " + sound + " at " + pos);
    }
}
