/*
 * Remembers, per chunk, snow stacked above a preserved base depth, and melts it one layer at a
 * time outside winter in biomes too warm to snow. Each record sits in a persistent chunk
 * attachment keyed by the packed position and holds the base and the layer count last seen.
 * remember and forget replace the whole map with a fresh immutable copy. tick rolls a seasonal
 * chance, finds the surface snow in a column and removes one layer. It drops the record if the
 * count no longer matches what was stored.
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

public final class SeasonalSnowMelt {
    /**
     * Multiplies each season's odds. Spring gives 2 * 72 = 144, so a tick melts with a 1-in-144
     * chance.
     */
    public static final int REALTIME_SCALE = 72;
    public static final GameRule<Boolean> ENABLED = GameRuleBuilder.forBoolean(true)
            .category(GameRuleCategory.UPDATES)
            .buildAndRegister(SanctuaryMod.id("seasonal_snow_melt"));

    /**
     * base is the count to keep, 0 to 7. expected is the last count recorded, 1 to 8, and the
     * codec requires it to be greater than base.
     */
    public record Layers(int base, int expected) {
        private static final Codec<Layers> CODEC = RecordCodecBuilder.<Layers>create(i -> i.group(
                        Codec.intRange(0, 7).fieldOf("base").forGetter(Layers::base),
                        Codec.intRange(1, 8).fieldOf("expected").forGetter(Layers::expected)
                ).apply(i, Layers::new))
                .validate(v -> v.expected > v.base
                        ? DataResult.success(v)
                        : DataResult.error(() -> "Natural snow must exceed its preserved base"));
    }

    /**
     * Decoding wraps the map in Map.copyOf. Every writer here also replaces the map rather than
     * changing it.
     */
    public static final AttachmentType<Map<String, Layers>> NATURAL = AttachmentRegistry.createPersistent(
            SanctuaryMod.id("natural_snow_v1"),
            Codec.unboundedMap(Codec.STRING, Layers.CODEC).xmap(Map::copyOf, value -> value));

    private SeasonalSnowMelt() {
    }

    public static void register() {
    }

    /**
     * A full snow block counts as 8, a snow layer as its LAYERS, and anything else as 0.
     */
    public static int layers(BlockState state) {
        return state.is(Blocks.SNOW_BLOCK) ? 8 : state.is(Blocks.SNOW) ? state.getValue(SnowLayerBlock.LAYERS) : 0;
    }

    public static int base(ServerLevel level, BlockPos pos, BlockState before) {
        Map<String, Layers> layers = level.getChunkAt(pos).getAttached(NATURAL);
        Layers layer = layers == null ? null : layers.get(key(pos));
        // A record counts only if its expected count matches the current one. Otherwise the snow
        // already present becomes the base; for example, 3 unrecorded layers give base 3.
        return layer != null && layer.expected == layers(before) ? layer.base : layers(before);
    }

    public static void remember(ServerLevel level, BlockPos pos, int base, BlockState expected) {
        // Nothing is stored if the snow does not exceed the base, or if the block changed after
        // the write. In that case an older record stays and is dropped at the next mismatch.
        if (layers(expected) <= base || level.getBlockState(pos) != expected) {
            return;
        }

        LevelChunk chunk = level.getChunkAt(pos);
        Map<String, Layers> old = chunk.getAttached(NATURAL);
        HashMap<String, Layers> next = old == null ? new HashMap<>() : new HashMap<>(old);
        next.put(key(pos), new Layers(base, layers(expected)));
        chunk.setAttached(NATURAL, Map.copyOf(next));
        chunk.markUnsaved();
    }

    /**
     * The attachment is removed entirely once the map is empty.
     */
    public static void forget(LevelChunk chunk, BlockPos pos) {
        Map<String, Layers> old = chunk.getAttached(NATURAL);
        if (old == null || !old.containsKey(key(pos))) {
            return;
        }

        HashMap<String, Layers> next = new HashMap<>(old);
        next.remove(key(pos));
        if (next.isEmpty()) {
            chunk.removeAttached(NATURAL);
        } else {
            chunk.setAttached(NATURAL, Map.copyOf(next));
        }
        chunk.markUnsaved();
    }

    public static void tick(ServerLevel level, BlockPos column) {
        if (!WeatherService.active(level) || !level.getGameRules().get(ENABLED) || WeatherService.snow(level)
                || !level.hasChunkAt(column)) {
            return;
        }

        LevelChunk chunk = level.getChunkAt(column);
        Map<String, Layers> layers = chunk.getAttached(NATURAL);
        if (layers == null || layers.isEmpty()) {
            return;
        }

        int chance = chance(WeatherService.season(level.getServer()));
        if (chance == 0 || level.getRandom().nextInt(chance) != 0) {
            return;
        }

        // Surface snow is melted where it is. Air at the heightmap position sends the check to the
        // block below, such as a full snow block. Anything else stops the tick.
        BlockPos pos = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, column);
        BlockState surface = level.getBlockState(pos);
        if (!surface.is(Blocks.SNOW)) {
            if (!surface.isAir()) {
                return;
            }
            pos = pos.below();
        }

        Layers layer = layers.get(key(pos));
        if (layer == null
                || level.getBiome(pos).value().coldEnoughToSnow(pos, level.getSeaLevel())) {
            return;
        }

        BlockState before = level.getBlockState(pos);
        // A count that differs from the record means something else changed the snow, so the
        // record is dropped and nothing melts.
        if (layers(before) != layer.expected) {
            forget(chunk, pos);
            return;
        }

        // Removes one layer. One layer becomes air, and a full block (8) becomes 7 layers. Once
        // the count reaches base, remember stores nothing.
        int remaining = layer.expected - 1;
        BlockState after = remaining == 0
                ? Blocks.AIR.defaultBlockState()
                : Blocks.SNOW.defaultBlockState().setValue(SnowLayerBlock.LAYERS, remaining);
        if (level.setBlockAndUpdate(pos, after)) {
            remember(level, pos, layer.base, after);
        }
    }

    public static int chance(SeasonalWeather.Season season) {
        int seasonal = switch (season) {
            case WINTER -> 0;
            case SPRING -> 2;
            case SUMMER -> 1;
            case AUTUMN -> 4;
        };
        // Winter gives 0, which tick treats as no melting.
        return seasonal == 0 ? 0 : seasonal * REALTIME_SCALE;
    }

    private static String key(BlockPos pos) {
        return Long.toString(pos.asLong());
    }
}
