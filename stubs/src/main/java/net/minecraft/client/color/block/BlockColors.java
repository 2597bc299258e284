// Stand-in for the host's BlockColors: only what Sanctuary calls.
package net.minecraft.client.color.block;

import java.util.List;
import net.minecraft.world.level.block.state.BlockState;

public class BlockColors {
    public List<BlockTintSource> getTintSources(BlockState state) { return List.of(); }
}
