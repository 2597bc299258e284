/*
 * Builds a fixed block map of a ship from a vanilla shipwreck template on the classpath, then
 * edits it: waterlogging is drained, loot chests become barrels, hull gaps are filled, and glass,
 * planks, two masts and a sail are added. restored() reads the result through the Loaded holder,
 * so load() runs once, on the first call, and every later call gets the same Restored. Positions
 * are template-local, and the counts compare the edited map with the template's own blocks, with
 * structure blocks left out.
 */
package fr.ixrerix.sanctuary.worldgen.aerial;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;

/** Vanilla merchant-ship NBT restored without structure blocks. */
public final class NativeMerchantShip27 {
    public static final String TEMPLATE = "minecraft:shipwreck/rightsideup_full";
    public static final int WIDTH = 9, DEPTH = 28, NATIVE_HEIGHT = 9, PALETTE = 0;

    /** Waterlogged source blocks are drained; drainedBlocks counts them. */
    public record Restored(
            Map<BlockPos, BlockState> blocks, int nativeBlocks, int preservedBlocks,
            int addedBlocks, int replacedBlocks, int drainedBlocks) {}

    private NativeMerchantShip27() {}

    /**
     * The first call initialises Loaded; if load() failed then, this call throws, and by Java
     * class-initialisation rules later calls fail with NoClassDefFoundError.
     */
    public static Restored restored() {
        return Loaded.VALUE;
    }

    private static Restored load() {
        String resource = "/data/minecraft/structure/shipwreck/rightsideup_full.nbt";
        try (InputStream input = NativeMerchantShip27.class.getResourceAsStream(resource)) {
            if (input == null) throw new IOException("Missing vanilla ship template " + resource);
            CompoundTag root = NbtIo.readCompressed(input, NbtAccounter.defaultQuota());
            ListTag size = root.getListOrEmpty("size");
            // Missing entries read as -1, so an absent or short size list also fails this check.
            if (size.getIntOr(0, -1) != WIDTH || size.getIntOr(1, -1) != NATIVE_HEIGHT
                    || size.getIntOr(2, -1) != DEPTH) {
                throw new IOException("Unexpected vanilla ship dimensions");
            }
            ListTag palettes = root.getListOrEmpty("palettes");
            ListTag palette = palettes.getListOrEmpty(PALETTE);
            ArrayList<BlockState> states = new ArrayList<>();
            for (Tag tag : palette) states.add(BlockState.CODEC.parse(NbtOps.INSTANCE, tag).getOrThrow());
            LinkedHashMap<BlockPos, BlockState> natural = new LinkedHashMap<>();
            for (Tag raw : root.getListOrEmpty("blocks")) {
                CompoundTag block = raw.asCompound().orElseThrow();
                ListTag pos = block.getListOrEmpty("pos");
                BlockPos at = new BlockPos(pos.getIntOr(0, -1), pos.getIntOr(1, -1), pos.getIntOr(2, -1));
                // A missing "state" reads as -1 and makes get throw, which the catch below wraps
                // like any other parse failure.
                BlockState state = states.get(block.getIntOr("state", -1));
                // Structure blocks never enter natural, so they count neither as native blocks nor
                // toward any other total.
                if (!state.is(Blocks.STRUCTURE_BLOCK)) natural.put(at, state);
            }
            LinkedHashMap<BlockPos, BlockState> blocks = new LinkedHashMap<>(natural);
            // Counted on natural before draining, so drainedBlocks is the number of template
            // states whose WATERLOGGED was true.
            int drained = (int) natural.values().stream()
                    .filter(state -> state.hasProperty(BlockStateProperties.WATERLOGGED)
                            && state.getValue(BlockStateProperties.WATERLOGGED)).count();
            // Every state with the property is set to false, dry ones included; only those that
            // were true differ from the source and end up counted as replaced.
            blocks.replaceAll((pos, state) -> state.hasProperty(BlockStateProperties.WATERLOGGED)
                    ? state.setValue(BlockStateProperties.WATERLOGGED, false) : state);
            // Vanilla loot chests become barrels; a single chest is placed at the stern.
            for (Map.Entry<BlockPos, BlockState> entry : natural.entrySet()) {
                // Iterates natural, not blocks, so it finds the template's chests; each barrel
                // differs from its source and counts as replaced.
                if (entry.getValue().is(Blocks.CHEST)) blocks.put(entry.getKey(), Blocks.BARREL.defaultBlockState());
            }
            // Placed after the barrel pass so it stays a chest; it counts as added or replaced
            // depending on what the template had here.
            blocks.put(new BlockPos(6, 4, 24), Blocks.CHEST.defaultBlockState());

            // Fill hull gaps by copying the neighbouring source block at z - 1.
            for (int z : new int[] {12, 15, 18}) {
                for (int x : new int[] {1, 2, 6, 7}) {
                    BlockPos lower = new BlockPos(x, 3, z), upper = new BlockPos(x, 3, z - 1);
                    // Only empty positions are filled, and the copy comes from natural, so it is
                    // the template state as read, not the drained one. Example: z 12, x 1 copies
                    // (1, 3, 11) into (1, 3, 12).
                    if (!blocks.containsKey(lower) && natural.containsKey(upper)) {
                        blocks.put(lower, natural.get(upper));
                    }
                }
            }
            // Glass gallery windows on both sides of the stern.
            for (int x : new int[] {1, 7}) {
                for (int z = 21; z <= 24; z++) {
                    for (int y = 5; y <= 6; y++) {
                        blocks.put(new BlockPos(x, y, z), Blocks.GLASS.defaultBlockState());
                    }
                }
            }
            // Planks at both ends of the gangway floor.
            for (int x : new int[] {0, 8}) blocks.put(new BlockPos(x, 6, 22), Blocks.OAK_PLANKS.defaultBlockState());
            // Main mast with a yard and a wool sail striped light gray at y 12.
            for (int y = 6; y <= 16; y++) {
                blocks.put(new BlockPos(4, y, 11), Blocks.OAK_LOG.defaultBlockState());
            }
            BlockState yardArm = Blocks.OAK_LOG.defaultBlockState()
                    .setValue(BlockStateProperties.AXIS, Direction.Axis.X);
            for (int x = 0; x < 9; x++) blocks.put(new BlockPos(x, 16, 11), yardArm);
            for (int y = 10; y <= 15; y++) {
                for (int x = 1; x <= 7; x++) {
                    // Skips the mast column so the log stays; x 1 to 7 by y 10 to 15 gives six
                    // rows of six wool blocks.
                    if (x == 4) continue;
                    blocks.put(new BlockPos(x, y, 11), (y == 12
                            ? Blocks.WOOL.lightGray() : Blocks.WOOL.white()).defaultBlockState());
                }
            }
            // Short mast with a yard at z 16.
            for (int y = 6; y <= 8; y++) blocks.put(new BlockPos(4, y, 16), Blocks.OAK_LOG.defaultBlockState());
            // Crosses the short mast's top cell (4, 8, 16), replacing that vertical log with the
            // X-axis yard, as the main yard does at (4, 16, 11).
            for (int x = 3; x <= 5; x++) blocks.put(new BlockPos(x, 8, 16), yardArm);

            int preserved = 0, added = 0, replaced = 0;
            // Each final position lands in exactly one bucket, so preserved + added + replaced
            // equals the size of blocks; a template position that was never rewritten keeps its
            // source state and counts as preserved.
            for (Map.Entry<BlockPos, BlockState> entry : blocks.entrySet()) {
                BlockState source = natural.get(entry.getKey());
                if (source == null) added++;
                else if (source.equals(entry.getValue())) preserved++;
                else replaced++;
            }
            // Map.copyOf returns an unmodifiable map with unspecified iteration order, so the
            // LinkedHashMap's insertion order is not kept.
            return new Restored(Map.copyOf(blocks), natural.size(), preserved, added, replaced, drained);
        } catch (IOException | RuntimeException error) {
            throw new IllegalStateException("Cannot restore required vanilla ship " + TEMPLATE, error);
        }
    }

    private static final class Loaded {
        /**
         * The JVM initialises this holder on first access, which runs load() once, lazily, with
         * class-initialisation locking covering concurrent first callers.
         */
        private static final Restored VALUE = load();
    }
}
