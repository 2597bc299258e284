// Stand-in for Minecraft's Advancement: only what Sanctuary calls.
package net.minecraft.advancements;

public record Advancement(java.util.Optional<DisplayInfo> display, java.util.Map<String, net.minecraft.advancements.triggers.Criterion<?>> criteria) {
}
