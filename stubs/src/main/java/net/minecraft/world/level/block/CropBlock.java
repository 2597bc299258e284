// Stand-in for Minecraft's CropBlock: only what Sanctuary calls.
package net.minecraft.world.level.block;

public class CropBlock extends net.minecraft.world.level.block.VegetationBlock {
    public CropBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
    public static final net.minecraft.world.level.block.state.properties.IntegerProperty AGE = net.minecraft.world.level.block.state.properties.IntegerProperty.create("age", 0, 7);
    protected net.minecraft.world.level.block.state.properties.IntegerProperty getAgeProperty() { return AGE; }
    public int getMaxAge() { return 7; }
    /**
     * A state without age gives 0 here, while Minecraft reads the property directly and throws.
     */
    public int getAge(net.minecraft.world.level.block.state.BlockState state) { return state.hasProperty(getAgeProperty()) ? state.getValue(getAgeProperty()) : 0; }
    public boolean isMaxAge(net.minecraft.world.level.block.state.BlockState state) { return getAge(state) >= getMaxAge(); }
    public net.minecraft.world.level.block.state.BlockState getStateForAge(int age) { return defaultBlockState().setValue(getAgeProperty(), age); }
}
