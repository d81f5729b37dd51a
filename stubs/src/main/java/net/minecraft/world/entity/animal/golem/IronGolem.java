// Stand-in for the game's IronGolem.
package net.minecraft.world.entity.animal.golem;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/**
 * The caller sets maximum health; the game's golem has 100.
 */
public class IronGolem extends Mob {
    public IronGolem(Level level, double x, double y, double z, float maxHealth) {
        super(EntityType.byId("minecraft:iron_golem"), level, x, y, z, maxHealth);
    }
}
