// Stand-in for Minecraft's Enderman: only what Sanctuary calls.
package net.minecraft.world.entity.monster;

public class Enderman extends net.minecraft.world.entity.monster.Monster implements net.minecraft.world.entity.NeutralMob {
    static class EndermanLookForPlayerGoal extends net.minecraft.world.entity.ai.goal.Goal {
        @Override
        public boolean canUse() {
            return false;
        }
    }
}
