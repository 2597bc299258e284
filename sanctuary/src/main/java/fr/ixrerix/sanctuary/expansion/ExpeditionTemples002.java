/*
 * Protects and prepares native temples accepted by a SanctuaryChunkGenerator, as listed by its
 * expeditionTemples002. footprint widens a start's box by 2 blocks on each side and lowers its
 * bottom to at least 16 below, or to the metadata foundation floor when that is lower. protects
 * tests positions against these footprints. enter, ownsWrite and restore keep a per-thread
 * footprint while a start is placed. enter's return value must be handed to restore afterwards so
 * that an outer placement's box comes back.
 */
package fr.ixrerix.sanctuary.expansion;

import fr.ixrerix.sanctuary.worldgen.SanctuaryChunkGenerator;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.structures.DesertPyramidPiece;
import net.minecraft.world.level.levelgen.structure.structures.JungleTemplePiece;

/**
 * Temples natifs admis : leur emprise élargie est protégée, et sous une pièce
 * unique de pyramide du désert ou de temple de jungle, une fondation de grès ou
 * de pierre moussue est coulée jusqu'au plancher donné par les métadonnées.
 */
public final class ExpeditionTemples002 {
    private static final ThreadLocal<BoundingBox> PLACING = new ThreadLocal<>();

    private ExpeditionTemples002() {
    }

    public static BoundingBox footprint(StructureStart start) {
        BoundingBox box = start.getBoundingBox();
        NativeStructureMetadata23.Data metadata = ((NativeStructureMetadata23) start).sanctuary$native23();
        // The floor only ever lowers the box: minY 64 with floor 40 gives 40, but floor 60 still
        // gives 64 - 16 = 48.
        int low = metadata == null || metadata.templeFoundationMinY() == null
                ? box.minY() - 16
                : Math.min(box.minY() - 16, metadata.templeFoundationMinY());
        return new BoundingBox(box.minX() - 2, low, box.minZ() - 2,
                box.maxX() + 2, box.maxY() + 2, box.maxZ() + 2);
    }

    public static boolean protects(SanctuaryChunkGenerator host, BlockPos pos) {
        for (ExpansionStructures23.Accepted temple : host.expeditionTemples002()) {
            if (footprint(temple.start()).isInside(pos)) return true;
        }
        return false;
    }

    public static void prepareFoundation(WorldGenLevel level, StructureStart start, BoundingBox bounds) {
        NativeStructureMetadata23.Data metadata = ((NativeStructureMetadata23) start).sanctuary$native23();
        // Only a start with foundation metadata and exactly one piece gets a foundation.
        if (metadata == null || metadata.templeFoundationMinY() == null || start.getPieces().size() != 1) return;
        StructurePiece piece = start.getPieces().getFirst();
        boolean desert = piece instanceof DesertPyramidPiece;
        if (!desert && !(piece instanceof JungleTemplePiece)) return;
        BoundingBox box = piece.getBoundingBox();
        int bottom = Math.max(level.getMinY(), metadata.templeFoundationMinY());
        // Nothing is filled when the floor does not lie below the piece, or when the piece sits
        // above the world.
        if (bottom > box.minY() - 1 || box.minY() > level.getMaxY()) return;
        BlockState material = (desert ? Blocks.SANDSTONE : Blocks.MOSSY_COBBLESTONE).defaultBlockState();
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        // The fill is clipped to bounds and to the piece's columns, running from the floor up to
        // one block under the piece. Flag 2 sends each change to clients.
        for (int z = Math.max(box.minZ(), bounds.minZ()); z <= Math.min(box.maxZ(), bounds.maxZ()); z++) {
            for (int x = Math.max(box.minX(), bounds.minX()); x <= Math.min(box.maxX(), bounds.maxX()); x++) {
                for (int y = Math.max(bottom, bounds.minY()); y < box.minY() && y <= bounds.maxY(); y++) {
                    level.setBlock(at.set(x, y, z), material, 2);
                }
            }
        }
    }

    public static BoundingBox enter(ChunkGenerator generator, StructureStart start) {
        BoundingBox previous = PLACING.get();
        if (generator instanceof SanctuaryChunkGenerator host && host.expeditionTemples002().stream()
                .anyMatch(t -> t.start().getStructure() == start.getStructure() && t.start().getChunkPos().equals(start.getChunkPos()))) {
            PLACING.set(footprint(start));
        } else PLACING.remove();
        return previous;
    }

    public static boolean ownsWrite(BlockPos pos) {
        // True only inside the footprint currently held for this thread.
        return PLACING.get() != null && PLACING.get().isInside(pos);
    }

    public static void restore(BoundingBox previous) {
        if (previous == null) PLACING.remove();
        else PLACING.set(previous);
    }
}
