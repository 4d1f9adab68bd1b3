// Stand-in for Minecraft (not the real game): an item dropped into the world.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    public ItemEntity(Level level, double x, double y, double z) {
        super(level);
        m_6034_(x, y, z);
    }
}
