/*
 * Replaces native snowfall on servers that SanctuaryGameplay supports with a slower deposit. The
 * deposit stacks layers into full snow blocks up to a game-rule height. Servers join ENABLED when
 * they start and leave it when they stop. replaceNative takes the native canSnow result and
 * returns the value the caller should use instead. Each deposit passes its base depth to
 * SeasonalSnowMelt so only the added snow later melts.
 */
package fr.ixrerix.sanctuary.weather;

import fr.ixrerix.sanctuary.SanctuaryMod;
import fr.ixrerix.sanctuary.progression.SanctuaryGameplay;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.gamerule.v1.GameRuleBuilder;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRule;
import net.minecraft.world.level.gamerules.GameRuleCategory;

public final class SnowAccumulation {
    public static final int REALTIME_SCALE = 12;
    /**
     * 0 turns deposits off, a negative value skips the depth limit, and a positive value is a
     * height in full blocks of 8 layers.
     */
    public static final GameRule<Integer> MAX_HEIGHT = GameRuleBuilder.forInteger(2)
            .range(-1, 128)
            .category(GameRuleCategory.UPDATES)
            .buildAndRegister(SanctuaryMod.id("snow_accumulation_height"));
    private static final Set<MinecraftServer> ENABLED = ConcurrentHashMap.newKeySet();

    private SnowAccumulation() {
    }

    public static void register() {
        SeasonalSnowMelt.register();
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            if (SanctuaryGameplay.supported(server)) {
                ENABLED.add(server);
            }
        });
        ServerLifecycleEvents.SERVER_STOPPED.register(ENABLED::remove);
    }

    public static boolean replaceNative(ServerLevel level, BlockPos pos, boolean canSnow) {
        if (!canSnow || !ENABLED.contains(level.getServer())) {
            // If native snow would not fall here, or the server is not enabled, the native result
            // passes through unchanged.
            return canSnow;
        }
        // Native snowfall is suppressed; layers are deposited here instead, slowed by the realtime scale.
        if (level.getRandom().nextInt(REALTIME_SCALE) == 0) {
            deposit(level, pos);
        }
        // On enabled servers native snow is always refused. A deposit happens about once every 12
        // calls.
        return false;
    }

    private static void deposit(ServerLevel level, BlockPos pos) {
        int maxBlocks = level.getGameRules().get(MAX_HEIGHT);
        if (maxBlocks == 0) {
            return;
        }

        BlockState before = level.getBlockState(pos);
        // Layers are added only into air or existing snow layers.
        if (!before.isAir() && !before.is(Blocks.SNOW)) {
            return;
        }

        int layers = before.is(Blocks.SNOW) ? before.getValue(SnowLayerBlock.LAYERS) : 0;
        if (maxBlocks > 0) {
            // Counts the layers at pos plus the unbroken snow below it. Example: a height of 2
            // allows 16; a snow block below plus 7 layers here is 15, so this deposit proceeds.
            int depth = layers;
            BlockPos.MutableBlockPos below = pos.mutable();
            while (depth < maxBlocks * 8) {
                below.move(0, -1, 0);
                // The scan stops at the world's bottom.
                if (!level.isInsideBuildHeight(below.getY())) {
                    break;
                }
                BlockState state = level.getBlockState(below);
                if (state.is(Blocks.SNOW_BLOCK)) {
                    depth += 8;
                } else if (state.is(Blocks.SNOW)) {
                    depth += state.getValue(SnowLayerBlock.LAYERS);
                } else {
                    break;
                }
            }
            if (depth >= maxBlocks * 8) {
                return;
            }
        }

        // A seventh layer plus one becomes a full snow block.
        BlockState after = layers >= 7
                ? Blocks.SNOW_BLOCK.defaultBlockState()
                : Blocks.SNOW.defaultBlockState().setValue(SnowLayerBlock.LAYERS, layers + 1);
        // The base is read from the state before the write, so it is the snow that was already
        // there.
        int base = SeasonalSnowMelt.base(level, pos, before);
        Block.pushEntitiesUp(before, after, level, pos);
        if (level.setBlockAndUpdate(pos, after)) {
            SeasonalSnowMelt.remember(level, pos, base, after);
        }
    }
}
