// Stand-in for Forge (not the real game): which way a play packet travels.
package net.minecraftforge.network;

public enum NetworkDirection {
    PLAY_TO_SERVER, PLAY_TO_CLIENT
}
