/*
 * Gives the region hook read access to the block state container that the game keeps private
 * inside a section copy.
 */
package fr.ixrerix.sanctuary.mixin.client;

import net.minecraft.client.renderer.chunk.SectionCopy;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.PalettedContainer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(SectionCopy.class)
interface NaturalWaterSectionCopyAccess {

    /**
     * Can return null; the caller checks for this before use.
     */
    @Accessor("section")
    PalettedContainer<BlockState> sanctuary$states();
}
