// Stand-in for Minecraft's LevelChunkSection: only what Sanctuary calls.
package net.minecraft.world.level.chunk;

public class LevelChunkSection {

    /**
     * This always reports only air, so every section looks empty.
     */
    public boolean hasOnlyAir() {
        return true;
    }

    public net.minecraft.world.level.chunk.PalettedContainer<net.minecraft.world.level.block.state.BlockState> getStates() {
        return new net.minecraft.world.level.chunk.PalettedContainer<>();
    }
    public net.minecraft.world.level.block.state.BlockState getBlockState(int x, int y, int z) { return net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(); }
    public boolean maybeHas(java.util.function.Predicate<net.minecraft.world.level.block.state.BlockState> predicate) { return getStates().maybeHas(predicate); }
}
