/*
 * Exposes the level tick scheduler's per-chunk tick containers, its queue of ticks to run this
 * tick and its list of ticks already run. Edits to these live collections change what the
 * scheduler runs.
 */
package fr.ixrerix.sanctuary.mixin;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import java.util.List;
import java.util.Queue;

import net.minecraft.world.ticks.LevelChunkTicks;
import net.minecraft.world.ticks.LevelTicks;
import net.minecraft.world.ticks.ScheduledTick;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(LevelTicks.class)
public interface ExpansionVoidTicksAccess {
	@Accessor("allContainers") Long2ObjectMap<LevelChunkTicks<?>> sanctuary$allContainers();
	@Accessor("toRunThisTick") Queue<ScheduledTick<?>> sanctuary$toRunThisTick();
	@Accessor("alreadyRunThisTick") List<ScheduledTick<?>> sanctuary$alreadyRunThisTick();
}
