package fr.ixrerix.sanctuary.client;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gizmos.GizmoStyle;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Ghost preview of the active plan's pending cells: translucent faces tinted by each block's color. */
final class PlanPreviewRenderer {
    /**
     * pos is relative to the plan origin; hidden has bit (1 << direction.ordinal()) set for each
     * face covered by a pending full block; occupied marks a cell whose place holds another block.
     */
    record Cell(BlockPos pos, BlockState state, int hidden, boolean occupied) {}

    private PlanPreviewRenderer() {}

    static void register() {
        // Ghosts are rebuilt every tick at the tick's end.
        ClientTickEvents.END_CLIENT_TICK.register(PlanPreviewRenderer::collect);
    }

    private static void collect(Minecraft mc) {
        BlockPos origin = PlanClient.origin;
        // Nothing is drawn without a plan origin, while hidden, outside a world, or with no
        // pending cells.
        if (origin == null || !PlanClient.visible || mc.level == null || mc.player == null || PlanClient.preview.isEmpty()) return;
        // Gizmos added inside this block belong to this tick's collection, which closes with the
        // block.
        try (Gizmos.TemporaryCollection ignored = mc.collectPerTickGizmos()) {
            for (Cell cell : PlanClient.preview) {
                BlockPos p = origin.offset(cell.pos());
                // Like the conflict outlines, ghosts are left out beyond 96 blocks.
                if (mc.player.position().distanceToSqr(Vec3.atCenterOf(p)) > 9216) continue;
                // An occupied cell is drawn in a fixed red instead of its block's color. The mask
                // drops the map color's alpha so the fill's own alpha applies.
                int rgb = cell.occupied() ? 0xFF5544 : cell.state().getMapColor(mc.level, p).col & 0xFFFFFF;
                for (Direction face : Direction.values()) {
                    // A face against another pending full block is skipped, so inner faces do not
                    // stack translucent layers.
                    if ((cell.hidden() & 1 << face.ordinal()) != 0) continue;
                    Vec3 a = Vec3.atLowerCornerOf(p);
                    Vec3 b = a.add(1, 1, 1);
                    // The fill alpha is 0x50, 80 of 255.
                    Gizmos.rect(a, b, face, GizmoStyle.fill(0x50000000 | rgb));
                }
            }
        }
    }
}
