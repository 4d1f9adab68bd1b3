// Stand-in for Forge (not the real game): the physical side the game runs as.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {
    /** The host is a client with an integrated server. */
    public static Dist dist = Dist.CLIENT;

    private FMLEnvironment() {}
}
