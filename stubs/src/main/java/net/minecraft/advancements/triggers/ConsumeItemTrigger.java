// Stand-in for Minecraft's ConsumeItemTrigger: only what Sanctuary calls.
package net.minecraft.advancements.triggers;

public class ConsumeItemTrigger {
    public record TriggerInstance(java.util.Optional<net.minecraft.advancements.predicates.ItemPredicate> item) {
    }
}
