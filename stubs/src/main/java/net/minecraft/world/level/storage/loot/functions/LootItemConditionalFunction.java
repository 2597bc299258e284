// Stand-in for Minecraft's LootItemConditionalFunction: only what Sanctuary calls.
package net.minecraft.world.level.storage.loot.functions;

/**
 * One optional condition holder here, where Minecraft's keeps a list of conditions.
 */
public abstract class LootItemConditionalFunction implements LootItemFunction {
    protected final java.util.Optional<net.minecraft.core.Holder<net.minecraft.world.level.storage.loot.predicates.LootItemCondition>> predicates;

    protected LootItemConditionalFunction(java.util.Optional<net.minecraft.core.Holder<net.minecraft.world.level.storage.loot.predicates.LootItemCondition>> predicates) {
        this.predicates = predicates;
    }

    protected static <T extends LootItemConditionalFunction> com.mojang.datafixers.Products.P1<com.mojang.serialization.codecs.RecordCodecBuilder.Mu<T>, java.util.Optional<net.minecraft.core.Holder<net.minecraft.world.level.storage.loot.predicates.LootItemCondition>>> commonFields(com.mojang.serialization.codecs.RecordCodecBuilder.Instance<T> instance) {
        return instance.group(com.mojang.serialization.MapCodec.<java.util.Optional<net.minecraft.core.Holder<net.minecraft.world.level.storage.loot.predicates.LootItemCondition>>>of("conditions").forGetter(function -> function.predicates));
    }

    public abstract com.mojang.serialization.MapCodec<? extends LootItemConditionalFunction> codec();

    public java.util.Set<net.minecraft.util.context.ContextKey<?>> getReferencedContextParams() {
        return java.util.Set.of();
    }

    protected abstract net.minecraft.world.item.ItemStack run(net.minecraft.world.item.ItemStack stack, net.minecraft.world.level.storage.loot.LootContext context);
}
