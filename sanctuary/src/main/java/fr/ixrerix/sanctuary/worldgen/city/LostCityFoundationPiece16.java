/*
 * Wraps a city foundation reservation as a saved structure piece: one constructor builds it from a
 * fresh reservation, the other rebuilds it from the tag that addAdditionalSaveData wrote.
 * writeReservation and readReservation form a matched pair that flattens the reservation and its
 * anchors into integer tags and back. postProcess leaves every block choice to
 * LostCityFoundation16.render and keeps only writes inside the chunk's clip box.
 */
package fr.ixrerix.sanctuary.worldgen.city;

import java.util.ArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;

/**
 * The persistent owner for a city reservation's foundation. Its vertical bounds reach down to
 * the deepest anchor.
 */
public final class LostCityFoundationPiece16 extends StructurePiece {
    private final LostCityPlanner16.Fallback reservation;
    private final long seed;

    public LostCityFoundationPiece16(LostCityPlanner16.Fallback reservation, long seed) {
        super(LostCityStructures.FOUNDATION16, 0, bounds(reservation));
        this.reservation = reservation;
        this.seed = seed;
        // With a null orientation StructurePiece applies no rotation or mirroring, so placeBlock
        // gets the absolute positions that render produces.
        setOrientation(null);
    }

    public LostCityFoundationPiece16(StructurePieceSerializationContext context, CompoundTag tag) {
        super(LostCityStructures.FOUNDATION16, tag);
        reservation = readReservation(tag);
        seed = tag.getLong("FoundationSeed").orElseThrow();
        // Bounds recomputed from the loaded reservation must equal the saved box, which rejects
        // tags whose box and geometry were saved out of step.
        if (!getBoundingBox().equals(bounds(reservation)))
            throw new IllegalArgumentException("Saved city foundation bounds disagree with its geometry");
        setOrientation(null);
    }

    public LostCityPlanner16.Fallback reservation() { return reservation; }

    @Override public BlockPos getLocatorPosition() {
        // Offset 24 is midway between the renderer's local walls at 0 and 48, one block above the
        // floor.
        return new BlockPos(reservation.minX() + 24, reservation.floorY() + 1, reservation.minZ() + 24);
    }

    @Override protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
        writeReservation(reservation, tag);
        tag.putLong("FoundationSeed", seed);
    }

    public static void writeReservation(LostCityPlanner16.Fallback reservation, CompoundTag tag) {
        // Schema 1 is the only value readReservation accepts.
        tag.putInt("SanctuarySchema", 1);
        tag.putInt("MinX", reservation.minX());
        tag.putInt("MinZ", reservation.minZ());
        tag.putInt("Width", reservation.width());
        tag.putInt("Depth", reservation.depth());
        tag.putInt("FloorY", reservation.floorY());
        tag.putInt("MinY", reservation.minY());
        tag.putInt("MaxY", reservation.maxY());
        // Six ints per anchor, in min x, y, z then max x, y, z order, the order readReservation
        // passes back to the Anchor constructor.
        int[] anchors = new int[reservation.anchors().size() * 6];
        int i = 0;
        for (LostCityPlanner16.Anchor anchor : reservation.anchors()) {
            anchors[i++] = anchor.minX(); anchors[i++] = anchor.minY(); anchors[i++] = anchor.minZ();
            anchors[i++] = anchor.maxX(); anchors[i++] = anchor.maxY(); anchors[i++] = anchor.maxZ();
        }
        tag.putIntArray("Anchors", anchors);
    }

    public static LostCityPlanner16.Fallback readReservation(CompoundTag tag) {
        if (tag.getInt("SanctuarySchema").orElseThrow() != 1)
            throw new IllegalArgumentException("Unsupported generation16 foundation schema");
        int[] saved = tag.getIntArray("Anchors").orElseThrow();
        // 150 ints allows at most 25 anchors; a length not divisible by six cannot be split into
        // anchors.
        if (saved.length % 6 != 0 || saved.length > 150)
            throw new IllegalArgumentException("Invalid foundation anchors");
        ArrayList<LostCityPlanner16.Anchor> anchors = new ArrayList<>();
        for (int i = 0; i < saved.length; i += 6) {
            anchors.add(new LostCityPlanner16.Anchor(saved[i], saved[i + 1], saved[i + 2],
                    saved[i + 3], saved[i + 4], saved[i + 5]));
        }
        // Every key must be present; a missing one makes orElseThrow fail instead of falling back
        // to a default.
        return new LostCityPlanner16.Fallback(
                tag.getInt("MinX").orElseThrow(), tag.getInt("MinZ").orElseThrow(),
                tag.getInt("Width").orElseThrow(), tag.getInt("Depth").orElseThrow(),
                tag.getInt("FloorY").orElseThrow(), tag.getInt("MinY").orElseThrow(),
                tag.getInt("MaxY").orElseThrow(), anchors);
    }

    @Override public void postProcess(WorldGenLevel level, StructureManager structures, ChunkGenerator generator,
                                       RandomSource random, BoundingBox clip, ChunkPos chunk, BlockPos pivot) {
        // The writer drops positions outside clip, so each chunk places only its own slice of the
        // same deterministic render.
        LostCityStructures.placing(() -> LostCityFoundation16.render(reservation, seed,
                (x, y, z, state) -> { if (clip.isInside(x, y, z)) placeBlock(level, state, x, y, z, clip); }));
    }

    public static BoundingBox bounds(LostCityPlanner16.Fallback reservation) {
        // When anchors exist, the lowest anchor minY alone sets the bottom; reservation.minY is
        // used only when there are none. The top, floorY - 3, matches the render's highest layer.
        int minY = reservation.anchors().stream().mapToInt(LostCityPlanner16.Anchor::minY)
                .min().orElse(reservation.minY());
        return new BoundingBox(reservation.minX(), minY, reservation.minZ(),
                reservation.maxX(), reservation.floorY() - 3, reservation.maxZ());
    }
}
