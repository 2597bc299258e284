// Stand-in for Minecraft's GoalSelector: only what Sanctuary calls.
package net.minecraft.world.entity.ai.goal;

public class GoalSelector {
    private final java.util.Set<WrappedGoal> availableGoals = new java.util.LinkedHashSet<>();

    public void addGoal(int priority, Goal goal) { availableGoals.add(new WrappedGoal(priority, goal)); }
    public java.util.Set<WrappedGoal> getAvailableGoals() { return availableGoals; }
}
