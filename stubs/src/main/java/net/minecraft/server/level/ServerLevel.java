// Stand-in for Minecraft (not the real game): the server's overworld, holding the world's saved data.
package net.minecraft.server.level;

import java.nio.file.Path;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;

    public ServerLevel(MinecraftServer server, Path worldDir) {
        super(false);
        this.server = server;
        this.dataStorage = new DimensionDataStorage(worldDir.resolve("data"));
    }

    /** getServer */
    public MinecraftServer m_7654_() {
        return server;
    }

    /** getDataStorage */
    public DimensionDataStorage m_8895_() {
        return dataStorage;
    }
}
