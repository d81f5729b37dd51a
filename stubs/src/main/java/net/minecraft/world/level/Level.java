// Stand-in for the game's Level (Forge names): its entities and its rain.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

public class Level {
    /** isClientSide */
    public final boolean f_46443_;
    protected final List<Entity> entities = new ArrayList<>();
    private float rainLevel;

    protected Level(boolean clientSide) {
        this.f_46443_ = clientSide;
    }

    public void addEntity(Entity entity) {
        entities.add(entity);
    }

    /** getEntitiesOfClass: those of the class whose box meets the area and that pass the filter. */
    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB area, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entities) {
            if (type.isInstance(entity) && entity.m_20191_().intersects(area) && filter.test(type.cast(entity))) {
                found.add(type.cast(entity));
            }
        }
        return found;
    }

    public float getRainLevel() {
        return rainLevel;
    }

    /** isRaining: rain above a fifth of its strength. */
    public boolean m_46471_() {
        return rainLevel > 0.2F;
    }

    /** setRainLevel */
    public void m_46734_(float level) {
        this.rainLevel = Math.max(0.0F, Math.min(1.0F, level));
    }

    public void tickEntities() {
        for (Entity entity : entities) {
            entity.tick();
        }
    }
}
