// Stand-in for Minecraft's LootContextParamSets: only what Sanctuary calls.
package net.minecraft.world.level.storage.loot.parameters;

public class LootContextParamSets {
    public static final net.minecraft.util.context.ContextKeySet PIGLIN_BARTER = new net.minecraft.util.context.ContextKeySet();
}
