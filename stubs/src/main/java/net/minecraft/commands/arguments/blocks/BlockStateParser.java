// Stand-in for Minecraft's BlockStateParser: only what Sanctuary calls.
package net.minecraft.commands.arguments.blocks;

public class BlockStateParser {
}
