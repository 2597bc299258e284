/*
 * Tracks natural snow per chunk in a persistent attachment that maps each packed block position to
 * the layer count that position should hold and the floor it must not melt below. remember stores
 * a record only when the live block still matches the given state and is above that floor; base
 * reads the floor back for a generated state; forget drops a record. tick takes a column, rolls a
 * season-dependent chance, and melts the top remembered snow by one layer, then records the new
 * state. Each change builds a fresh immutable map and marks the chunk unsaved.
 */
package fr.ixrerix.sanctuary.weather;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import fr.ixrerix.sanctuary.SanctuaryMod;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.gamerule.v1.GameRuleBuilder;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.gamerules.GameRule;
import net.minecraft.world.level.gamerules.GameRuleCategory;
import net.minecraft.world.level.levelgen.Heightmap;

/** Gradual melting of remembered natural snow layers outside of snowy weather. */
public final class SeasonalSnowMelt {
    /**
     * Defaults to on; tick does nothing while the rule is false.
     */
    public static final GameRule<Boolean> ENABLED = GameRuleBuilder.forBoolean(true)
            .category(GameRuleCategory.UPDATES)
            .buildAndRegister(SanctuaryMod.id("seasonal_snow_melt"));

    /** Preserved-layer count and its exact current state, rejecting corrupted natural-snow records at decode time. */
    public record Layers(int base, int expected) {
        /**
         * Decoding enforces base 0..7, expected 1..8 and expected strictly above base, so a stored
         * (3, 3) or (5, 2) fails to load.
         */
        private static final Codec<Layers> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.intRange(0, 7).fieldOf("base").forGetter(Layers::base),
                Codec.intRange(1, 8).fieldOf("expected").forGetter(Layers::expected)
        ).apply(instance, Layers::new)).validate(layers -> layers.expected > layers.base
                ? DataResult.success(layers)
                : DataResult.error(() -> "Natural snow must exceed its preserved base"));
    }

    /**
     * Keys are decimal strings of the packed position, and decoded maps are turned into immutable
     * copies.
     */
    public static final AttachmentType<Map<String, Layers>> NATURAL = AttachmentRegistry.createPersistent(
            SanctuaryMod.id("natural_snow_v1"),
            Codec.unboundedMap(Codec.STRING, Layers.CODEC).xmap(Map::copyOf, value -> value));

    private SeasonalSnowMelt() {
    }

    /** Loads the class so its game rule and attachment type get registered. */
    public static void register() {
    }

    /**
     * A full snow block counts as 8 layers, a layer block as its LAYERS value, and anything else
     * as 0.
     */
    public static int layers(BlockState state) {
        return state.is(Blocks.SNOW_BLOCK) ? 8 : state.is(Blocks.SNOW) ? state.getValue(SnowLayerBlock.LAYERS) : 0;
    }

    /**
     * The remembered floor is used only while the record's expected count equals the generated
     * state's layers. For example, a record (2, 5) with a 5-layer state gives 2, but a 6-layer
     * state gives 6, so a stale record is ignored.
     */
    public static int base(ServerLevel level, BlockPos position, BlockState generated) {
        Map<String, Layers> marks = level.getChunkAt(position).getAttached(NATURAL);
        Layers remembered = marks == null ? null : marks.get(key(position));
        return remembered != null && remembered.expected == layers(generated) ? remembered.base : layers(generated);
    }

    public static void remember(ServerLevel level, BlockPos position, int base, BlockState state) {
        // The world block is compared against the exact state passed in, so a block changed since
        // the caller read it is not recorded.
        if (layers(state) <= base || level.getBlockState(position) != state) {
            return;
        }
        LevelChunk chunk = level.getChunkAt(position);
        Map<String, Layers> previous = chunk.getAttached(NATURAL);
        // The stored map is immutable, so edits go into a copy that replaces it.
        HashMap<String, Layers> updated = previous == null ? new HashMap<>() : new HashMap<>(previous);
        updated.put(key(position), new Layers(base, layers(state)));
        chunk.setAttached(NATURAL, Map.copyOf(updated));
        // Without this the chunk would not be saved with the new attachment.
        chunk.markUnsaved();
    }

    public static void forget(LevelChunk chunk, BlockPos position) {
        Map<String, Layers> previous = chunk.getAttached(NATURAL);
        if (previous == null || !previous.containsKey(key(position))) {
            return;
        }
        HashMap<String, Layers> updated = new HashMap<>(previous);
        updated.remove(key(position));
        // Once the last record goes, the whole attachment is removed rather than left as an empty
        // map.
        if (updated.isEmpty()) {
            chunk.removeAttached(NATURAL);
        } else {
            chunk.setAttached(NATURAL, Map.copyOf(updated));
        }
        chunk.markUnsaved();
    }

    public static void tick(ServerLevel level, BlockPos column) {
        // Melting is skipped while the weather service is inactive, the rule is off, it is
        // snowing, or the column's chunk is not loaded.
        if (!WeatherService.active(level) || !level.getGameRules().get(ENABLED) || WeatherService.snow(level)
                || !level.hasChunkAt(column)) {
            return;
        }
        LevelChunk chunk = level.getChunkAt(column);
        Map<String, Layers> attachment = chunk.getAttached(NATURAL);
        if (attachment == null || attachment.isEmpty()) {
            return;
        }
        // The value is a 1-in-N chance per call: winter never melts, summer melts every call,
        // spring on half of calls, and autumn on a quarter.
        int opportunity = switch (WeatherService.season(level.getServer())) {
            case WINTER -> 0;
            case SPRING -> 2;
            case SUMMER -> 1;
            case AUTUMN -> 4;
        };
        if (opportunity == 0 || level.getRandom().nextInt(opportunity) != 0) {
            return;
        }
        BlockPos position = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, column);
        BlockState state = level.getBlockState(position);
        // The heightmap may stop on the snow itself or on the air just above it.
        if (!state.is(Blocks.SNOW)) {
            if (!state.isAir()) {
                return;
            }
            position = position.below();
        }
        Layers natural = attachment.get(key(position));
        // Snow in a biome cold enough to snow at that height is kept.
        if (natural == null
                || level.getBiome(position).value().coldEnoughToSnow(position, level.getSeaLevel())) {
            return;
        }
        BlockState current = level.getBlockState(position);
        // A count that differs from the record means something else changed the block, so the
        // record is dropped instead of melting.
        if (layers(current) != natural.expected) {
            forget(chunk, position);
            return;
        }
        // Melting takes one layer, so 8 becomes 7 and 1 becomes air. When the result reaches the
        // base, remember writes nothing and the old record stays, so the mismatch check drops it
        // when this position is next examined.
        int melted = natural.expected - 1;
        BlockState next = melted == 0
                ? Blocks.AIR.defaultBlockState()
                : Blocks.SNOW.defaultBlockState().setValue(SnowLayerBlock.LAYERS, melted);
        if (level.setBlockAndUpdate(position, next)) {
            remember(level, position, natural.base, next);
        }
    }

    /**
     * The packed long is written as a string because the map codec uses string keys.
     */
    private static String key(BlockPos position) {
        return Long.toString(position.asLong());
    }
}
