// Stand-in for Minecraft's Criterion: only what Sanctuary calls.
package net.minecraft.advancements.triggers;

public record Criterion<T>(T triggerInstance) {
}
