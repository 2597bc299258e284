// Stand-in for the host's ModelManager: only what Sanctuary calls.
package net.minecraft.client.resources.model;

import net.minecraft.client.renderer.block.BlockStateModelSet;

public class ModelManager {
    private final BlockStateModelSet models = new BlockStateModelSet();
    public BlockStateModelSet getBlockStateModelSet() { return models; }
}
