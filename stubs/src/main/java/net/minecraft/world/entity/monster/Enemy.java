// Stand-in for the game's Enemy marker: a hostile creature.
package net.minecraft.world.entity.monster;

public interface Enemy {
}
