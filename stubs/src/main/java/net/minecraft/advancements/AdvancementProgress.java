// Stand-in for Minecraft's AdvancementProgress: only what Sanctuary calls.
package net.minecraft.advancements;

public class AdvancementProgress {
    /**
     * Fixed at false here, unlike the game, which checks the criteria.
     */
    public boolean isDone() {
        return false;
    }

    public Iterable<String> getCompletedCriteria() {
        return java.util.List.of();
    }

    public float getPercent() {
        return isDone() ? 1.0F : 0.0F;
    }

    public net.minecraft.network.chat.Component getProgressText() {
        return null;
    }
}
