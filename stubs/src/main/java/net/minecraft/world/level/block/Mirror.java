// Stand-in for Minecraft's Mirror: only what Sanctuary calls.
package net.minecraft.world.level.block;

public enum Mirror {
    NONE, LEFT_RIGHT, FRONT_BACK;

    /** Left-right swaps north and south, front-back swaps west and east. */
    public net.minecraft.core.Direction mirror(net.minecraft.core.Direction direction) {
        return switch (this) {
            case LEFT_RIGHT -> direction.getAxis() == net.minecraft.core.Direction.Axis.Z ? direction.getOpposite() : direction;
            case FRONT_BACK -> direction.getAxis() == net.minecraft.core.Direction.Axis.X ? direction.getOpposite() : direction;
            case NONE -> direction;
        };
    }
}
