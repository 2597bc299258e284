// Stand-in for Minecraft's CopperGolemStatueBlock: only what Sanctuary calls.
package net.minecraft.world.level.block;

public class CopperGolemStatueBlock extends net.minecraft.world.level.block.Block {
    public CopperGolemStatueBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
    public enum Pose implements net.minecraft.util.StringRepresentable {
        STANDING, SITTING, RUNNING, STAR;
        public Pose getNextPose() { return values()[(ordinal() + 1) % values().length]; }
        @Override public String getSerializedName() { return name().toLowerCase(java.util.Locale.ROOT); }
    }
    public static final net.minecraft.world.level.block.state.properties.EnumProperty<Pose> POSE = net.minecraft.world.level.block.state.properties.EnumProperty.create("copper_golem_pose", Pose.class);
}
