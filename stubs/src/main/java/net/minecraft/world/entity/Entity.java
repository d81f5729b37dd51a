// Stand-in for the game's Entity (both name sets): a typed, numbered thing at a place in a level.
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    private final int id = NEXT_ID.getAndIncrement();
    private final UUID uuid = UUID.randomUUID();
    private final EntityType type;
    private final Level level;
    private final double x;
    private final double y;
    private final double z;

    public Entity(EntityType type, Level level, double x, double y, double z) {
        this.type = type;
        this.level = level;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int m_19879_() {
        return id;
    }

    public UUID m_20148_() {
        return uuid;
    }

    public EntityType m_6095_() {
        return type;
    }

    public Level m_9236_() {
        return level;
    }

    /** A box 0.6 wide and 1.8 high standing on the entity's position. */
    public AABB m_20191_() {
        // Every entity type gets this same box, where the game sizes it from the type's
        // dimensions.
        return new AABB(x - 0.3, y, z - 0.3, x + 0.3, y + 1.8, z + 0.3);
    }

    /**
     * Always true here; the game's entity stops being alive once it is removed.
     */
    public boolean isAlive() {
        return true;
    }

    public boolean m_6084_() {
        return isAlive();
    }

    public Component getName() {
        return Component.literal(type.toString());
    }

    public Component m_7755_() {
        return getName();
    }

    public float distanceTo(Entity other) {
        return (float) Math.sqrt((x - other.x) * (x - other.x) + (y - other.y) * (y - other.y) + (z - other.z) * (z - other.z));
    }

    public void tick() {
    }
}
