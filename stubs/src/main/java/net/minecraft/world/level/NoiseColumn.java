// Stand-in for Minecraft's NoiseColumn: only what Sanctuary calls.
package net.minecraft.world.level;

public class NoiseColumn {
    private final int minY;
    private final net.minecraft.world.level.block.state.BlockState[] column;

    public NoiseColumn(int minY, net.minecraft.world.level.block.state.BlockState[] column) {
        this.minY = minY;
        this.column = column;
    }

    /** Outside the column reads as air. */
    public net.minecraft.world.level.block.state.BlockState getBlock(int y) {
        int i = y - minY;
        return i >= 0 && i < column.length ? column[i] : net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
    }

    public void setBlock(int y, net.minecraft.world.level.block.state.BlockState state) {
        int i = y - minY;
        if (i >= 0 && i < column.length) column[i] = state;
    }
}
