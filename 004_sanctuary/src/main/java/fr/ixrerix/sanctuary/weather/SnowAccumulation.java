/*
 * Takes over snowfall on servers where sanctuary gameplay is supported. The precipitation hook
 * calls replaceNative, which cancels native placement and adds at most one layer at the given
 * position through deposit. A server is added to the shared ENABLED set when it starts and removed
 * when it stops, so other servers keep native snowfall. Each layer that is placed is reported to
 * SeasonalSnowMelt together with the base state read before the change.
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

/** Replaces native snowfall with one local stack limited by a game rule, with seasonal melt. */
public final class SnowAccumulation {
    /**
     * Cap in whole blocks on the snow column. At 0 nothing is deposited at all. A negative value
     * (only -1 is in range) skips the depth check, so the stack grows without limit.
     */
    public static final GameRule<Integer> MAX_HEIGHT = GameRuleBuilder
            .forInteger(2)
            .range(-1, 128)
            .category(GameRuleCategory.UPDATES)
            .buildAndRegister(SanctuaryMod.id("snow_accumulation_height"));
    private static final Set<MinecraftServer> ENABLED = ConcurrentHashMap.newKeySet();

    private SnowAccumulation() {}

    public static void register() {
        SeasonalSnowMelt.register();
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            if (SanctuaryGameplay.supported(server)) ENABLED.add(server);
        });
        ServerLifecycleEvents.SERVER_STOPPED.register(ENABLED::remove);
    }

    /** Converts vanilla precipitation only after sanctuary activation. */
    public static boolean replaceNative(ServerLevel level, BlockPos pos, boolean canSnow) {
        // The native decision is returned untouched when no snow would fall or the server is not
        // enabled. Otherwise false is returned so native code places nothing, even when deposit
        // adds nothing.
        if (!canSnow || !ENABLED.contains(level.getServer())) return canSnow;
        deposit(level, pos);
        return false;
    }

    private static void deposit(ServerLevel level, BlockPos pos) {
        int maxBlocks = level.getGameRules().get(MAX_HEIGHT);
        if (maxBlocks == 0) return;
        BlockState before = level.getBlockState(pos);
        // Only air or a snow layer can receive snow, so a full snow block or any other block at
        // pos is left as it is.
        if (!before.isAir() && !before.is(Blocks.SNOW)) return;
        // Depth is counted in eighths of a block: a layer block adds its LAYERS value and a snow
        // block adds 8.
        int layers = before.is(Blocks.SNOW) ? before.getValue(SnowLayerBlock.LAYERS) : 0;
        if (maxBlocks > 0) {
            int depth = layers;
            BlockPos.MutableBlockPos below = pos.mutable();
            // Example with the default cap of 2, which is 16 eighths: 3 layers at pos plus a snow
            // block below gives 11, and 5 layers under that gives 16, which reaches the cap, so
            // nothing is added.
            while (depth < maxBlocks * 8) {
                below.move(0, -1, 0);
                // Stop counting at the bottom of the build height.
                if (!level.isInsideBuildHeight(below.getY())) break;
                BlockState state = level.getBlockState(below);
                if (state.is(Blocks.SNOW_BLOCK)) depth += 8;
                else if (state.is(Blocks.SNOW)) depth += state.getValue(SnowLayerBlock.LAYERS);
                else break;
            }
            if (depth >= maxBlocks * 8) return;
        }
        // At 7 or more layers the next step is a full snow block rather than another layer.
        BlockState after = layers >= 7
                ? Blocks.SNOW_BLOCK.defaultBlockState()
                : Blocks.SNOW.defaultBlockState().setValue(SnowLayerBlock.LAYERS, layers + 1);
        // Read before the block changes, because it is given the prior state.
        int base = SeasonalSnowMelt.base(level, pos, before);
        Block.pushEntitiesUp(before, after, level, pos);
        // Melt is recorded only when the block was actually set.
        if (level.setBlockAndUpdate(pos, after)) SeasonalSnowMelt.remember(level, pos, base, after);
    }
}
