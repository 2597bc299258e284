// Stand-in for Minecraft's Turtle: only its breeding goal, which a Sanctuary mixin targets by name.
package net.minecraft.world.entity.animal.turtle;

public class Turtle extends net.minecraft.world.entity.animal.Animal {
    protected Turtle(net.minecraft.world.entity.EntityType<? extends Turtle> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }

    static class TurtleBreedGoal extends net.minecraft.world.entity.ai.goal.BreedGoal {
        TurtleBreedGoal(Turtle turtle, double speedModifier) {
            super(turtle, speedModifier);
        }
    }
}
