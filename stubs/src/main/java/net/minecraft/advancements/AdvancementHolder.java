// Stand-in for Minecraft's AdvancementHolder: only what Sanctuary calls.
package net.minecraft.advancements;

public record AdvancementHolder(net.minecraft.resources.Identifier id, Advancement value) {
}
