/*
 * Carries a captured player view (facing directions, yaw, sneak state) through a thread-local, so
 * placement code that only receives a UseOnContext can read the orientation taken at capture time
 * instead of the player's live one. with() installs a frame for the duration of an action and then
 * restores the enclosing frame, so calls may nest. current() hands back the view only when the
 * context matches the frame's player, clicked face and click location, and null otherwise.
 */
package fr.ixrerix.sanctuary.building;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.BlockHitResult;

public final class PlacementOrientation {
    public record View(Direction horizontal, Direction vertical, List<Direction> nearest,
                       float rotation, boolean secondary) {
        public static View capture(Player player) {
            return new View(player.getDirection(), Direction.getFacingAxis(player, Direction.Axis.Y),
                    List.of(Direction.orderedByNearest(player)), player.getYRot(), player.isSecondaryUseActive());
        }
    }

    private record Frame(Player player, BlockHitResult hit, View view) {}

    private static final ThreadLocal<Frame> CURRENT = new ThreadLocal<>();

    private PlacementOrientation() {}

    // Runs the action with the given view in scope, restoring any enclosing frame afterwards
    public static <T> T with(Player player, BlockHitResult hit, View view, Supplier<T> action) {
        Frame previous = CURRENT.get();
        CURRENT.set(new Frame(player, hit, view));
        try { return action.get(); }
        finally {
            if (previous == null) CURRENT.remove();
            else CURRENT.set(previous);
        }
    }

    public static View current(UseOnContext context) {
        Frame frame = CURRENT.get();
        // All three must match, so a context from an unrelated use on the same thread gets null
        // instead of a stale view.
        return frame != null && frame.player() == context.getPlayer()
                && frame.hit().getDirection() == context.getClickedFace()
                && frame.hit().getLocation().equals(context.getClickLocation())
                ? frame.view() : null;
    }
}
