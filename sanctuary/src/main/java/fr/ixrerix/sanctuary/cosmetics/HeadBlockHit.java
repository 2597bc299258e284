package fr.ixrerix.sanctuary.cosmetics;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.SelectableSlotContainer;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** Builds the block hit a worn block would receive from the actor's aim, picking a slot on slot containers. */
final class HeadBlockHit {
    private HeadBlockHit() {}

    static BlockHitResult create(HeadBlockService.Session s, ServerPlayer actor, ItemStack held, boolean cursor) {
        BlockPos at = s.pos();
        // Non-slot blocks get a plain hit at the block centre on its top face.
        if (!(s.state.getBlock() instanceof SelectableSlotContainer slots))
            return new BlockHitResult(Vec3.atCenterOf(at), Direction.UP, at, false);
        int slot = -1;
        // Slot 0 always appears at the top-left and vanilla's columns/rows stay row-major.
        if (actor != s.wearer && !cursor) {
            Vec3 eye = actor.getEyePosition(), ray = actor.getLookAngle();
            Vec3 front = Vec3.directionFromRotation(0, s.wearer.getYHeadRot());
            // Face plane sits 0.18 above the wearer's eye and 5/16 block forward.
            Vec3 origin = s.wearer.getEyePosition().add(0, 0.18, 0).add(front.scale(5f / 16));
            double denominator = ray.dot(front);
            // A ray parallel to the face never crosses it.
            double distance = Math.abs(denominator) < 1.0E-5 ? -1
                    : origin.subtract(eye).dot(front) / denominator;
            // Hits behind the eye or beyond reach plus one block are ignored.
            if (distance >= 0 && distance <= actor.entityInteractionRange() + 1) {
                Vec3 local = eye.add(ray.scale(distance)).subtract(origin);
                // The face spans 10/16 of a block on each side.
                double u = .5 + local.dot(new Vec3(0, 1, 0).cross(front)) / .625;
                double v = local.y / .625;
                // v is flipped so the top row is row 0; e.g. u 0.4, v 0.8 on a 2x3 grid gives row
                // 0, column 1, slot 1.
                if (u >= 0 && u <= 1 && v >= 0 && v <= 1) slot = Math.clamp((int) ((1 - v) * slots.getRows()), 0, slots.getRows() - 1)
                        * slots.getColumns() + Math.clamp((int) (u * slots.getColumns()), 0, slots.getColumns() - 1);
            }
        }
        // Fallback picks the first empty slot when holding an item, or the first filled slot when
        // empty-handed.
        if (slot < 0 && s.entity instanceof Container container)
            for (int i = 0; i < container.getContainerSize(); i++)
                if (container.getItem(i).isEmpty() != held.isEmpty()) { slot = i; break; }
        if (slot < 0) slot = 0;
        // Converts the slot back to face coordinates at its centre so the vanilla hit lands on it.
        double u = (slot % slots.getColumns() + .5) / slots.getColumns();
        double v = 1 - (slot / slots.getColumns() + .5) / slots.getRows();
        Direction facing = s.state.getValue(BlockStateProperties.HORIZONTAL_FACING);
        // Aim at the centre of the chosen slot on the block's front face.
        Vec3 point = switch (facing) {
            // North and east faces run u reversed so column 0 stays on the viewer's left.
            case NORTH -> new Vec3(at.getX() + 1 - u, at.getY() + v, at.getZ());
            case SOUTH -> new Vec3(at.getX() + u, at.getY() + v, at.getZ() + 1);
            case WEST -> new Vec3(at.getX(), at.getY() + v, at.getZ() + u);
            default -> new Vec3(at.getX() + 1, at.getY() + v, at.getZ() + 1 - u);
        };
        return new BlockHitResult(point, facing, at, false);
    }
}
