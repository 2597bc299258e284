// Stand-in for Minecraft's SectionCopy: only what Sanctuary calls.
package net.minecraft.client.renderer.chunk;

public class SectionCopy {
    protected net.minecraft.world.level.chunk.PalettedContainer<net.minecraft.world.level.block.state.BlockState> section;
}
