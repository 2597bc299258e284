/*
 * Keeps per-thread state for native structure generation, a sea level and a scope of swamp hut
 * piers and bodies. Each state is set by an enter method and put back by the matching restore
 * method. Each enter returns the earlier value so that nested scopes can unwind. allowsHutWrite
 * reads the hut scope to decide whether a block write is allowed, and move shifts a piece
 * vertically.
 */
package fr.ixrerix.sanctuary.expansion;

import fr.ixrerix.sanctuary.mixin.MonumentChildren23Accessor;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.structures.OceanMonumentPieces;
import net.minecraft.world.level.levelgen.structure.structures.SwampHutPiece;

/**
 * Thread-local metadata and coordinate helpers for native structure generation.
 */
public final class NativeStructurePlacement23 {
    /**
     * The sea level for the current thread, or no value outside an enter/restore pair.
     */
    private static final ThreadLocal<Integer> SEA_LEVEL = new ThreadLocal<>();

    public record HutScope(List<BlockPos> piers, List<BoundingBox> bodies) {}

    private static final ThreadLocal<HutScope> HUT = new ThreadLocal<>();

    private NativeStructurePlacement23() {
    }

    /**
     * Returns null when no enter is active on this thread.
     */
    public static Integer seaLevel() {
        return SEA_LEVEL.get();
    }

    /**
     * The value returned must be passed to restore to reinstate the outer scope. A null previous
     * value clears the thread-local rather than storing null.
     */
    public static Integer enter(int seaLevel) {
        Integer previous = SEA_LEVEL.get();
        SEA_LEVEL.set(seaLevel);
        return previous;
    }

    public static void restore(Integer previous) {
        if (previous == null) {
            SEA_LEVEL.remove();
        } else {
            SEA_LEVEL.set(previous);
        }
    }

    /**
     * Collects the piers and bounding boxes of the start's swamp hut pieces only; other piece
     * types are ignored. Returns the earlier scope for restoreHut.
     */
    public static HutScope enterHut(StructureStart start) {
        HutScope previous = HUT.get();
        var pieces = start.getPieces().stream()
                .filter(SwampHutPiece.class::isInstance)
                .toList();
        HUT.set(new HutScope(
                pieces.stream().flatMap(piece ->
                        SwampHutPlacement28.piers(piece).stream()).toList(),
                pieces.stream().map(StructurePiece::getBoundingBox).toList()));
        return previous;
    }

    public static void restoreHut(HutScope previous) {
        if (previous == null) {
            HUT.remove();
        } else {
            HUT.set(previous);
        }
    }

    /**
     * Always false outside a hut scope. Any write that replaces air inside a hut body is allowed.
     * An oak log may also replace air or a water source in a pier's column, from the pier's Y down
     * through the 7 blocks beneath it; a pier at 64 allows Y 57..64.
     */
    public static boolean allowsHutWrite(BlockPos pos, BlockState state, BlockState replaced) {
        HutScope scope = HUT.get();
        if (scope == null) {
            return false;
        }
        if (replaced.isAir()
                && scope.bodies().stream().anyMatch(box -> box.isInside(pos))) {
            return true;
        }
        if (state.is(Blocks.OAK_LOG)
                && (replaced.isAir() || replaced.getFluidState().isSource()
                && replaced.getFluidState().is(FluidTags.WATER))) {
            return scope.piers().stream().anyMatch(pier ->
                    pier.getX() == pos.getX() && pier.getZ() == pos.getZ()
                            && pos.getY() <= pier.getY()
                            && pos.getY() > pier.getY() - 8);
        }
        return false;
    }

    /**
     * Only Y changes. A monument building's children are moved along with it, since moving the
     * building alone would leave them behind.
     */
    public static void move(StructurePiece piece, int dy) {
        if (piece instanceof OceanMonumentPieces.MonumentBuilding monument) {
            for (StructurePiece child : ((MonumentChildren23Accessor) monument).sanctuary$children()) {
                child.move(0, dy, 0);
            }
        }
        piece.move(0, dy, 0);
    }
}
