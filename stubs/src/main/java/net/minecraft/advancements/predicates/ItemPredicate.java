// Stand-in for Minecraft's ItemPredicate: only what Sanctuary calls.
package net.minecraft.advancements.predicates;

public class ItemPredicate implements java.util.function.Predicate<net.minecraft.world.item.ItemStack> {
    @Override
    public boolean test(net.minecraft.world.item.ItemStack stack) {
        // Matches nothing here; Minecraft tests the stack.
        return false;
    }
}
