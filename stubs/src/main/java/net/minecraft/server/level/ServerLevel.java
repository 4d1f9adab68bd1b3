// Stand-in for Minecraft (not the real game): the server's overworld, holding the world's saved data.
package net.minecraft.server.level;

import java.nio.file.Path;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level {
    private final DimensionDataStorage dataStorage;

    public ServerLevel(Path worldDir) {
        super(false);
        this.dataStorage = new DimensionDataStorage(worldDir.resolve("data"));
    }

    /** getDataStorage */
    public DimensionDataStorage m_8895_() {
        return dataStorage;
    }
}
