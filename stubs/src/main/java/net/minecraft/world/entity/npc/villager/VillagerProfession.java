// Stand-in for Minecraft's VillagerProfession: only what Sanctuary calls.
package net.minecraft.world.entity.npc.villager;

public class VillagerProfession {
    public static final net.minecraft.resources.ResourceKey<VillagerProfession> FARMER = key("farmer");
    public static final net.minecraft.resources.ResourceKey<VillagerProfession> TOOLSMITH = key("toolsmith");

    private static net.minecraft.resources.ResourceKey<VillagerProfession> key(String name) {
        return net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.VILLAGER_PROFESSION, net.minecraft.resources.Identifier.withDefaultNamespace(name));
    }
}
