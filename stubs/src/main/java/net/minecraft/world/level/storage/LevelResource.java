// Stand-in for Minecraft (not the real game): a path inside the world folder.
package net.minecraft.world.level.storage;

public class LevelResource {
    /** ROOT: the world folder itself. */
    public static final LevelResource f_78182_ = new LevelResource(".");

    private final String id;

    public LevelResource(String relativePath) {
        this.id = relativePath;
    }

    /** getId: the path relative to the world folder. */
    public String m_78187_() {
        return id;
    }

    @Override
    public String toString() {
        return "/" + id;
    }
}
