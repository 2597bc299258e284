// Stand-in for Minecraft's Goal: only what Sanctuary calls.
package net.minecraft.world.entity.ai.goal;

public abstract class Goal {
    public abstract boolean canUse();

    /**
     * Returns ticks as is; Minecraft's halves it unless the goal updates every tick.
     */
    protected int adjustedTickDelay(int ticks) {
        return ticks;
    }

    public void start() {
    }
    public boolean canContinueToUse() {
        return canUse();
    }
    public void tick() {
    }
    public void stop() {
    }
    public enum Flag { MOVE, LOOK, JUMP, TARGET }
    private final java.util.EnumSet<Flag> flags = java.util.EnumSet.noneOf(Flag.class);
    public void setFlags(java.util.EnumSet<Flag> flags) { this.flags.clear(); this.flags.addAll(flags); }
}
