// Stand-in for Minecraft (not the real game): an entity with an id, a level and a position.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;

public class Entity {
    protected UUID uuid = UUID.randomUUID();
    private final Level level;
    private double x, y, z;

    protected Entity(Level level) { this.level = level; }

    public UUID m_20148_() { return uuid; }

    public Level m_9236_() { return level; }

    public BlockPos m_20183_() { return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)); }

    public double m_20185_() { return x; }

    public double m_20186_() { return y; }

    public double m_20189_() { return z; }

    /**
     * Only stores the coordinates, whereas Minecraft's setPos also moves the bounding box.
     */
    public void m_6034_(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double m_20280_(Entity o) {
        double dx = x - o.x, dy = y - o.y, dz = z - o.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public boolean m_20310_(int opLevel) { return false; }

    public void m_213846_(Component message) {}
}
