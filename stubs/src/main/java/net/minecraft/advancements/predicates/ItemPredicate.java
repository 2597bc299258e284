// Stand-in for Minecraft's ItemPredicate: only what Sanctuary calls.
package net.minecraft.advancements.predicates;

public class ItemPredicate {
}
