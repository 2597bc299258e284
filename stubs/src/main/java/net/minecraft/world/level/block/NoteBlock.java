// Stand-in for Minecraft's NoteBlock: only what Sanctuary calls.
package net.minecraft.world.level.block;

public class NoteBlock extends Block {
    public NoteBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
}
