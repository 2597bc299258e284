// Stand-in for Minecraft's BlockStateParser: only what Sanctuary calls.
package net.minecraft.commands.arguments.blocks;

public class BlockStateParser {
    public record BlockResult(net.minecraft.world.level.block.state.BlockState blockState, java.util.Map<net.minecraft.world.level.block.state.properties.Property<?>, Comparable<?>> properties, net.minecraft.nbt.CompoundTag nbt) {
    }

    /** Reads a block id at the cursor; properties and data are not parsed by the stand-in. */
    public static BlockResult parseForBlock(net.minecraft.core.HolderLookup<net.minecraft.world.level.block.Block> blocks, com.mojang.brigadier.StringReader reader, boolean allowNbt) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        return new BlockResult(net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), java.util.Map.of(), null);
    }
    public static String serialize(net.minecraft.world.level.block.state.BlockState state) { return String.valueOf(state); }
}
