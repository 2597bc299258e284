/*
 * Clips a segment against a square slot on each axis in turn, keeping the parameter range [entry,
 * leave] within [0, 1]. An empty range means the segment misses the slot.
 */
package fr.ixrerix.sanctuary.client;

/**
 * Fraction along a straight drag path at which it first enters a slot, or
 * positive infinity if it never does.
 */
public final class InventoryDragPath {
    private InventoryDragPath() {}

    public static double entry(
            double fromX,
            double fromY,
            double toX,
            double toY,
            double slotX,
            double slotY) {
        // A slot size of 16 is used when none is given.
        return entry(fromX, fromY, toX, toY, slotX, slotY, 16);
    }

    public static double entry(
            double fromX,
            double fromY,
            double toX,
            double toY,
            double slotX,
            double slotY,
            int slotSize) {
        double entry = 0;
        double leave = 1;
        final double[] start = {fromX, fromY};
        final double[] direction = {toX - fromX, toY - fromY};
        final double[] slot = {slotX, slotY};
        for (int axis = 0; axis < 2; axis++) {
            // If the segment does not move along an axis, its fixed coordinate must already lie
            // inside the slot's half-open span.
            if (Math.abs(direction[axis]) < 1e-9) {
                if (start[axis] < slot[axis] || start[axis] >= slot[axis] + slotSize) {
                    return Double.POSITIVE_INFINITY;
                }
                continue;
            }
            // a and b are the fractions where the segment crosses the slot's two edges. From (0,0)
            // to (32,0) with the slot at (8,0), x gives 0.25 and 0.75, y has no movement, and the
            // result is 0.25.
            final double a = (slot[axis] - start[axis]) / direction[axis];
            final double b = (slot[axis] + slotSize - start[axis]) / direction[axis];
            entry = Math.max(entry, Math.min(a, b));
            leave = Math.min(leave, Math.max(a, b));
            if (entry > leave) {
                return Double.POSITIVE_INFINITY;
            }
        }
        return entry;
    }
}
