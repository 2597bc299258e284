/*
 * A rectangular multi-tile boat whose hull box, seat positions and turning come from its column
 * and row counts and its wood. The constructor, setYRot and makeBoundingBox keep the axis-aligned
 * box around the rotated rectangle, and turnWithCollisions commits a yaw change only when a box
 * that covers every angle along the turn is free. control is reached through ChickenBoat.floatBoat
 * and runs only on the server. It averages player input through orders, eases the turn rate, and
 * sets paddle bits that are synced to clients. Without engines aboard it pushes velocity like a
 * rowed boat; with engines it blends toward a target velocity from the flight profile.
 */
package fr.ixrerix.sanctuary.boats;

import java.util.function.Supplier;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A rectangular multi-tile hull seating two riders per tile, steered by the averaged input of the
 * players aboard.
 */
public final class CrewBoat extends AbstractBoat {
    /**
     * Bit 0 and bit 1 hold the two paddle states that getPaddleState reads.
     */
    private static final EntityDataAccessor<Byte> ROWING =
            SynchedEntityData.defineId(CrewBoat.class, EntityDataSerializers.BYTE);

    private final String wood;
    private final int columns;
    private final int rows;
    /**
     * Degrees added to yaw per tick. It persists between ticks and eases toward five times the
     * averaged steering.
     */
    private float turn;

    public CrewBoat(EntityType<? extends CrewBoat> type, Level level, String wood, int columns, int rows,
            Supplier<Item> drop) {
        super(type, level, drop);
        this.wood = wood;
        this.columns = columns;
        this.rows = rows;
        // The super constructor built the box while columns and rows were still zero, so it is
        // rebuilt once they are set.
        this.setBoundingBox(this.makeBoundingBox(this.position()));
    }

    public String wood() {
        return wood;
    }

    public int columns() {
        return columns;
    }

    public int rows() {
        return rows;
    }

    public int tiles() {
        return columns * rows;
    }

    public int seats() {
        return 2 * tiles();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder data) {
        super.defineSynchedData(data);
        data.define(ROWING, (byte) 0);
    }

    protected int getMaxPassengers() {
        // Two seats per tile, so a 3x2 hull holds 12 passengers.
        return seats();
    }

    @Override
    @SuppressWarnings("deprecation")
    public LivingEntity getControllingPassenger() {
        // Steering comes from every player's input in control(), not from one controlling passenger.
        return null;
    }

    @Override
    public boolean hasEnoughSpaceFor(Entity entity) {
        // Only entities narrower than one hull tile fit.
        return entity.getBbWidth() < 1.375F;
    }

    protected double rideHeight(EntityDimensions dimensions) {
        // Riders sit at a fraction of their height; rafts seat them higher.
        return dimensions.height() * (wood.equals("bamboo") ? 8.0 / 9.0 : 1.0 / 3.0);
    }

    public boolean getPaddleState(int paddle) {
        // The shift binds tighter than the AND, so paddle 1 tests bit value 2.
        return (this.entityData.get(ROWING).byteValue() & 1 << paddle) != 0;
    }

    /**
     * Slots below tiles() sit 0.4 forward in their cell, and higher slots reuse the same cells 0.4
     * back. Example for a 2x2 oak hull, slot 5: cell 1 is column 1, row 0, so x = 1 - 0.5 = 0.5
     * and z = -0.5 * 28 / 16 - 0.4 = -1.275.
     */
    public Vec3 seatOffset(int slot) {
        double centerX = (columns - 1) / 2.0;
        double centerZ = (rows - 1) / 2.0;
        int cell = slot % tiles();
        double offset = slot < tiles() ? 0.4 : -0.4;
        return new Vec3(
                (cell % columns - centerX) * (wood.equals("bamboo") ? 1.25 : 1.0),
                rideHeight(getDimensions(getPose())),
                ((cell / columns - centerZ) * 28.0) / 16.0 + offset);
    }

    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float scale) {
        // indexOf gives -1 for a rider not yet in the list, which is clamped to seat 0. The offset
        // is then rotated by the boat's yaw.
        return seatOffset(Math.max(0, this.getPassengers().indexOf(passenger)))
                .yRot((float) Math.toRadians(-this.getYRot()));
    }

    private double halfHullWidth() {
        // Examples: a two-column oak hull is 18/16 = 1.125 half-wide, and a two-column bamboo raft
        // is 20/16 = 1.25.
        return wood.equals("bamboo") ? columns * 10.0 / 16.0 : (columns * 8.0 + 2.0) / 16.0;
    }

    private double halfHullLength() {
        // Example: two rows of oak give (28 + 2) / 16 = 1.875.
        return (rows * 14.0 + (wood.equals("bamboo") ? 0 : 2)) / 16.0;
    }

    @Override
    protected AABB makeBoundingBox(Vec3 at) {
        // A zero size can only happen during super construction, before the fields are set.
        if (columns < 1 || rows < 1) return super.makeBoundingBox(at);
        double angle = Math.toRadians(this.getYRot());
        // The half-extents of a rotated rectangle are w|cos| + l|sin| on x and l|cos| + w|sin| on
        // z; at 90 degrees width and length swap.
        double c = Math.abs(Math.cos(angle));
        double s = Math.abs(Math.sin(angle));
        return hullBox(at, halfHullWidth() * c + halfHullLength() * s,
                halfHullLength() * c + halfHullWidth() * s);
    }

    private AABB hullBox(Vec3 at, double x, double z) {
        return new AABB(at.x - x, at.y, at.z - z, at.x + x, at.y + this.getBbHeight(), at.z + z);
    }

    @Override
    public void setYRot(float yaw) {
        super.setYRot(yaw);
        // Also called from the super constructor, before the hull size is set.
        if (columns > 0 && rows > 0) this.setBoundingBox(makeBoundingBox(this.position()));
    }

    private void turnWithCollisions() {
        float target = getYRot() + turn;
        if (target == getYRot()) return;
        double from = Math.toRadians(Mth.wrapDegrees(getYRot()));
        double to = from + Math.toRadians(target - getYRot());
        // The box covers the hull at every angle passed during the turn.
        AABB swept = hullBox(position(),
                sweptExtent(halfHullWidth(), halfHullLength(), from, to),
                sweptExtent(halfHullLength(), halfHullWidth(), from, to));
        // The tiny deflate stops hulls that only touch a neighbouring surface from counting as a
        // collision.
        if (level().noCollision(this, swept.deflate(1e-7))) {
            setYRot(target);
        } else {
            // A blocked turn drops the rate to zero, so steering builds up again from rest.
            turn = 0.0F;
        }
    }

    /**
     * Gives the largest a|cos t| + b|sin t| for t between from and to. That maximum, hypot(a, b),
     * occurs at plus or minus atan2(b, a) plus multiples of pi. If no such angle lies in the
     * range, the function has no interior peak, so the larger endpoint wins. Example: a 1.125, b
     * 1.875 peaks near 2.187.
     */
    private static double sweptExtent(double a, double b, double from, double to) {
        double low = Math.min(from, to);
        double high = Math.max(from, to);
        double max = Math.max(
                a * Math.abs(Math.cos(from)) + b * Math.abs(Math.sin(from)),
                a * Math.abs(Math.cos(to)) + b * Math.abs(Math.sin(to)));
        double peak = Math.atan2(b, a);
        for (int k = -2; k <= 2; k++) {
            for (double angle : new double[] {k * Math.PI + peak, k * Math.PI - peak}) {
                if (angle >= low && angle <= high) return Math.hypot(a, b);
            }
        }
        return max;
    }

    /**
     * forward and steering lie in -1..1; lift is the fraction of pilots jumping, 0..1.
     */
    public record Orders(int pilots, double forward, double steering, double lift) {}

    /**
     * The average input of every live, non-spectating player aboard.
     */
    public Orders orders() {
        int pilots = 0;
        double forward = 0;
        double steering = 0;
        double lift = 0;
        for (Entity rider : getPassengers()) {
            // Only server players count, so on the client the result always has zero pilots.
            if (rider instanceof ServerPlayer p && p.isAlive() && !p.isSpectator()) {
                Input input = p.getLastClientInput();
                pilots++;
                forward += (input.forward() ? 1 : 0) - (input.backward() ? 1 : 0);
                steering += (input.right() ? 1 : 0) - (input.left() ? 1 : 0);
                if (input.jump()) lift++;
            }
        }
        return pilots == 0
                ? new Orders(0, 0, 0, 0)
                : new Orders(pilots, forward / pilots, steering / pilots, lift / pilots);
    }

    public void control(Vec3 beforeFloat) {
        if (level().isClientSide()) return;
        Orders orders = orders();
        Vec3 current = getDeltaMovement();
        if (orders.pilots() == 0) {
            // Without pilots the turn rate decays and the paddles stop.
            turn *= 0.9f;
            entityData.set(ROWING, (byte) 0);
            return;
        }
        FlightBalance.Engines engines = FlightMotors.engines(this);
        // With no engines the profile is null and the boat is rowed.
        FlightBalance.Profile profile = engines.count() == 0
                ? null
                : FlightBalance.profile(engines, FlightMotors.load(this), columns, rows);
        double response = profile == null ? 0.1 : profile.response();
        // Example with response 0.1 and full right steering: turn goes 0, 0.5, 0.95, approaching
        // 5.
        turn += (float) ((orders.steering() * 5.0 - turn) * response);
        turnWithCollisions();

        double heading = Math.toRadians(getYRot());
        double throttle = orders.forward();
        // Forward or backward throttle sets both bits; steering alone sets bit 0 for positive and
        // bit 1 for negative.
        entityData.set(ROWING, (byte) ((throttle != 0 || orders.steering() > 0 ? 1 : 0)
                | (throttle != 0 || orders.steering() < 0 ? 2 : 0)));
        if (profile == null) {
            // Each tick adds a push along the heading: 0.04 at full forward but only 0.005 at full
            // reverse.
            double acceleration = throttle >= 0 ? throttle * 0.04 : throttle * 0.005;
            setDeltaMovement(current.add(
                    -Math.sin(heading) * acceleration, 0, Math.cos(heading) * acceleration));
            return;
        }
        // Reverse is capped at a quarter of the profile speed.
        double speed = profile.speed() * (throttle < 0 ? throttle * 0.25 : throttle);
        // Horizontal velocity moves a response fraction of the way from the pre-float value toward
        // the heading velocity.
        double x = beforeFloat.x + (-Math.sin(heading) * speed - beforeFloat.x) * response;
        double z = beforeFloat.z + (Math.cos(heading) * speed - beforeFloat.z) * response;
        ChickenBoat.Settings settings = ChickenBoat.settings(this);
        // Example: one of two pilots jumping gives lift 0.5, and with equal rise and descent
        // scaled by a profile of 1 the target is 0.
        double target = orders.lift() * settings.rise() * profile.rise()
                - (1 - orders.lift()) * settings.descent() * profile.descent();
        double acceleration = settings.acceleration() * response / 0.1;
        double y = beforeFloat.y + Math.clamp(target - beforeFloat.y, -acceleration, acceleration);
        // On water, unless climbing, the current vertical speed is kept so normal buoyancy
        // applies.
        if (isInWater() && target <= 0) y = current.y;
        setDeltaMovement(x, y, z);
        ChickenBoat.resetFalls(this);
    }
}
