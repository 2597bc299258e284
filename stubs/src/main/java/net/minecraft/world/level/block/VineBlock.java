// Stand-in for Minecraft's VineBlock: only what Sanctuary calls.
package net.minecraft.world.level.block;

public class VineBlock extends net.minecraft.world.level.block.Block {
    public VineBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }

    public static net.minecraft.world.level.block.state.properties.BooleanProperty getPropertyForFace(net.minecraft.core.Direction face) {
        // Builds a new property on each call; Minecraft returns shared fields.
        return net.minecraft.world.level.block.state.properties.BooleanProperty.create(face.getName());
    }
}
