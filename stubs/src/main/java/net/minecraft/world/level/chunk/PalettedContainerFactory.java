// Stand-in for Minecraft's PalettedContainerFactory: only what Sanctuary calls.
package net.minecraft.world.level.chunk;

public class PalettedContainerFactory {

    public static PalettedContainerFactory create(net.minecraft.core.RegistryAccess registries) {
        return new PalettedContainerFactory();
    }
}
