/*
 * Exposes BlockItem's protected getPlacementState so other code can compute the state a placement
 * would produce.
 */
package fr.ixrerix.sanctuary.mixin;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(BlockItem.class)
public interface BuildingBlockItemAccess {
  /**
   * Calls the real getPlacementState on the BlockItem instance.
   */
  @Invoker("getPlacementState")
  BlockState sanctuary$placementState(BlockPlaceContext context);
}
