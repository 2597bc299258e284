// Stand-in for Minecraft's SweetBerryBushBlock: only what Sanctuary calls.
package net.minecraft.world.level.block;

public class SweetBerryBushBlock extends net.minecraft.world.level.block.VegetationBlock {
    public SweetBerryBushBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
    public static final net.minecraft.world.level.block.state.properties.IntegerProperty AGE = net.minecraft.world.level.block.state.properties.IntegerProperty.create("age", 0, 3);
}
