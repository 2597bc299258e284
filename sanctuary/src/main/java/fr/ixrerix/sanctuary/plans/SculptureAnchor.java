/*
 * Nine anchor points on a 3 by 3 grid across a block's horizontal plane, each stored as x and z
 * offsets from -1 to 1, where negative z is north and negative x is west. They choose where a
 * sculpture of a given width and depth sits inside the 16-unit block, follow block rotation and
 * mirroring, and are derived from the click point when the block is placed.
 */
package fr.ixrerix.sanctuary.plans;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.Vec3;

public enum SculptureAnchor implements StringRepresentable {
    CENTER(0, 0), NORTH(0, -1), SOUTH(0, 1), EAST(1, 0), WEST(-1, 0),
    NORTH_WEST(-1, -1), NORTH_EAST(1, -1), SOUTH_WEST(-1, 1), SOUTH_EAST(1, 1);
    private final int x, z;
    SculptureAnchor(int x, int z) { this.x = x; this.z = z; }
    @Override public String getSerializedName() { return name().toLowerCase(Locale.ROOT); }
    public SculptureAnchor rotate(Rotation rotation) {
        return switch (rotation) {
            case NONE -> this;
            // Example: NORTH (0, -1) turned clockwise becomes (1, 0), which is EAST.
            case CLOCKWISE_90 -> of(-z, x);
            case CLOCKWISE_180 -> of(-x, -z);
            case COUNTERCLOCKWISE_90 -> of(z, -x);
        };
    }
    public SculptureAnchor mirror(Mirror mirror) {
        return switch (mirror) {
            case NONE -> this;
            // LEFT_RIGHT flips z and FRONT_BACK flips x; for example, NORTH_EAST (1, -1) mirrored
            // LEFT_RIGHT becomes SOUTH_EAST (1, 1).
            case LEFT_RIGHT -> of(x, -z);
            case FRONT_BACK -> of(-x, z);
        };
    }
    public static SculptureAnchor of(Direction direction) {
        return switch (direction) {
            case NORTH -> NORTH;
            case SOUTH -> SOUTH;
            case EAST -> EAST;
            case WEST -> WEST;
            // UP and DOWN have no anchor.
            default -> throw new IllegalArgumentException("Horizontal anchor required");
        };
    }
    private static SculptureAnchor of(int x, int z) {
        // rotate and mirror only produce offsets between -1 and 1, so they always find a match
        // here.
        for (SculptureAnchor anchor : values())
            if (anchor.x == x && anchor.z == z) return anchor;
        throw new IllegalArgumentException("Anchor outside grid");
    }
    public static SculptureAnchor placement(BlockPlaceContext context) {
        BlockPos pos = context.getClickedPos();
        Vec3 hit = context.getClickLocation();
        // Uses the hit's fractional offset inside the clicked block on each axis.
        return of(band(hit.x - pos.getX()), band(hit.z - pos.getZ()));
    }
    /**
     * Below 0.25 gives -1, above 0.75 gives 1, and anything else gives 0; for example, 0.9 gives
     * 1.
     */
    static int band(double value) { return value < .25 ? -1 : value > .75 ? 1 : 0; }
    /**
     * With width 6, a centered anchor gives (16 - 6) / 2 = 5 and an east anchor gives 10; an odd
     * width of 5 gives 11 / 2 = 5, rounded down.
     */
    public int originX(int width) { return x < 0 ? 0 : x > 0 ? 16 - width : (16 - width) / 2; }
    public int originZ(int depth) { return z < 0 ? 0 : z > 0 ? 16 - depth : (16 - depth) / 2; }
}
