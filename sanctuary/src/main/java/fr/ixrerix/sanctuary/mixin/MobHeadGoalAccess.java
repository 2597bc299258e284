/*
 * Exposes the protected goalSelector of any Mob through a cast to this interface, so its AI goals
 * can be reached from outside the class.
 */
package fr.ixrerix.sanctuary.mixin;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.GoalSelector;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Mob.class)
public interface MobHeadGoalAccess {
    @Accessor("goalSelector") GoalSelector sanctuary$goals();
}
