// Stand-in for Minecraft's VillagerType: only what Sanctuary calls.
package net.minecraft.world.entity.npc.villager;

public class VillagerType {
    public static final net.minecraft.resources.ResourceKey<VillagerType> PLAINS = net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.VILLAGER_TYPE, net.minecraft.resources.Identifier.withDefaultNamespace("plains"));
}
