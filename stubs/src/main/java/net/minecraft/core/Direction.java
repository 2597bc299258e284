// Stand-in for Minecraft's Direction: the six directions with their real axes, steps and turns.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.function.Predicate;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public enum Direction implements StringRepresentable {
    DOWN(0, 1, -1, "down", AxisDirection.NEGATIVE, Axis.Y, new Vec3i(0, -1, 0)),
    UP(1, 0, -1, "up", AxisDirection.POSITIVE, Axis.Y, new Vec3i(0, 1, 0)),
    NORTH(2, 3, 2, "north", AxisDirection.NEGATIVE, Axis.Z, new Vec3i(0, 0, -1)),
    SOUTH(3, 2, 0, "south", AxisDirection.POSITIVE, Axis.Z, new Vec3i(0, 0, 1)),
    WEST(4, 5, 1, "west", AxisDirection.NEGATIVE, Axis.X, new Vec3i(-1, 0, 0)),
    EAST(5, 4, 3, "east", AxisDirection.POSITIVE, Axis.X, new Vec3i(1, 0, 0));

    /** By name ("up", "north", ...). */
    public static final Codec<Direction> CODEC = Codec.STRING.comapFlatMap(name -> Arrays.stream(values()).filter(d -> d.name.equals(name)).findFirst()
            .map(com.mojang.serialization.DataResult::success).orElseGet(() -> com.mojang.serialization.DataResult.error(() -> "Unknown direction " + name)), Direction::getSerializedName);

    private final int data3d;
    private final int oppositeIndex;
    private final int data2d;
    private final String name;
    private final AxisDirection axisDirection;
    private final Axis axis;
    private final Vec3i normal;

    Direction(int data3d, int oppositeIndex, int data2d, String name, AxisDirection axisDirection, Axis axis, Vec3i normal) {
        this.data3d = data3d;
        this.oppositeIndex = oppositeIndex;
        this.data2d = data2d;
        this.name = name;
        this.axisDirection = axisDirection;
        this.axis = axis;
        this.normal = normal;
    }

    public int get3DDataValue() {
        return data3d;
    }

    public Axis getAxis() {
        return axis;
    }

    public Direction getOpposite() {
        return values()[oppositeIndex];
    }

    /** Turned a quarter clockwise seen from above (north, east, south, west). */
    public Direction getClockWise() {
        return switch (this) {
            case NORTH -> EAST;
            case EAST -> SOUTH;
            case SOUTH -> WEST;
            case WEST -> NORTH;
            default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
        };
    }

    public Direction getCounterClockWise() {
        return switch (this) {
            case NORTH -> WEST;
            case WEST -> SOUTH;
            case SOUTH -> EAST;
            case EAST -> NORTH;
            default -> throw new IllegalStateException("Unable to get CCW facing of " + this);
        };
    }

    public int getStepX() {
        return normal.getX();
    }

    public int getStepY() {
        return normal.getY();
    }

    public int getStepZ() {
        return normal.getZ();
    }

    public Vec3i getUnitVec3i() {
        return normal;
    }

    public Vec3 getUnitVec3() {
        return new Vec3(normal.getX(), normal.getY(), normal.getZ());
    }

    public String getName() {
        return name;
    }

    @Override
    public String getSerializedName() {
        return name;
    }

    public static Direction from2DDataValue(int value) {
        // Negative values wrap with floorMod here, so -1 gives EAST; Minecraft takes the absolute
        // value of the remainder, so -1 gives WEST there.
        return switch (Math.floorMod(value, 4)) {
            case 0 -> SOUTH;
            case 1 -> WEST;
            case 2 -> NORTH;
            default -> EAST;
        };
    }

    public static Direction fromYRot(double yRot) {
        return from2DDataValue((int) Math.floor(yRot / 90.0 + 0.5) & 3);
    }

    /** The direction along the axis that the entity faces (by its view rotation). */
    public static Direction getFacingAxis(Entity entity, Axis axis) {
        return switch (axis) {
            case X -> EAST.isFacingAngle(entity.getYRot()) ? EAST : WEST;
            case Z -> SOUTH.isFacingAngle(entity.getYRot()) ? SOUTH : NORTH;
            case Y -> entity.getXRot() < 0.0F ? UP : DOWN;
        };
    }

    private boolean isFacingAngle(float yRot) {
        float rad = yRot * (float) (Math.PI / 180.0);
        float sx = (float) -Math.sin(rad);
        float sz = (float) Math.cos(rad);
        return normal.getX() * sx + normal.getZ() * sz > 0.0F;
    }

    /** The six directions, nearest to where the entity looks first. */
    public static Direction[] orderedByNearest(Entity entity) {
        float pitch = entity.getXRot() * (float) (Math.PI / 180.0);
        float yaw = -entity.getYRot() * (float) (Math.PI / 180.0);
        double lx = Math.sin(yaw) * Math.cos(pitch);
        double ly = -Math.sin(pitch);
        double lz = Math.cos(yaw) * Math.cos(pitch);
        Direction[] out = values().clone();
        Arrays.sort(out, (a, b) -> Double.compare(
                lx * b.getStepX() + ly * b.getStepY() + lz * b.getStepZ(),
                lx * a.getStepX() + ly * a.getStepY() + lz * a.getStepZ()));
        return out;
    }

    @Override
    public String toString() {
        return name;
    }

    public enum Axis implements StringRepresentable, Predicate<Direction> {
        X("x"), Y("y"), Z("z");

        private final String name;

        Axis(String name) {
            this.name = name;
        }

        @Override
        public String getSerializedName() {
            return name;
        }

        public boolean isVertical() {
            return this == Y;
        }

        public boolean isHorizontal() {
            return this != Y;
        }

        @Override
        public boolean test(Direction d) {
            return d != null && d.getAxis() == this;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public enum AxisDirection {
        POSITIVE(1), NEGATIVE(-1);

        private final int step;

        AxisDirection(int step) {
            this.step = step;
        }
    }

    public enum Plane implements Iterable<Direction>, Predicate<Direction> {
        HORIZONTAL(NORTH, EAST, SOUTH, WEST),
        VERTICAL(UP, DOWN);

        private final Direction[] faces;

        Plane(Direction... faces) {
            this.faces = faces;
        }

        @Override
        public boolean test(Direction d) {
            return d != null && Arrays.asList(faces).contains(d);
        }

        @Override
        public Iterator<Direction> iterator() {
            return Arrays.asList(faces).iterator();
        }
    }
}
