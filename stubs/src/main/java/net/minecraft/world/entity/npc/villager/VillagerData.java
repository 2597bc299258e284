// Stand-in for Minecraft's VillagerData: a villager's type, profession and level.
package net.minecraft.world.entity.npc.villager;

public record VillagerData(net.minecraft.resources.ResourceKey<VillagerType> type, net.minecraft.resources.ResourceKey<VillagerProfession> profession, int level) {
    /**
     * The registries are ignored here; Minecraft looks the key up there and throws if it is
     * missing.
     */
    public VillagerData withType(net.minecraft.core.RegistryAccess registries, net.minecraft.resources.ResourceKey<VillagerType> type) {
        return new VillagerData(type, profession, level);
    }

    public VillagerData withProfession(net.minecraft.core.RegistryAccess registries, net.minecraft.resources.ResourceKey<VillagerProfession> profession) {
        return new VillagerData(type, profession, level);
    }

    public VillagerData withLevel(int level) {
        return new VillagerData(type, profession, level);
    }
}
