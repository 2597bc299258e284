// Stand-in for Minecraft's StructureType: only what Sanctuary calls.
package net.minecraft.world.level.levelgen.structure;

public interface StructureType<S extends Structure> {
    com.mojang.serialization.MapCodec<S> codec();
}
