/*
 * Exposes a setter for a jukebox song player's final blockPos field; @Mutable lets the field be
 * reassigned after construction.
 */
package fr.ixrerix.sanctuary.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.JukeboxSongPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(JukeboxSongPlayer.class)
public interface HeadJukeboxPositionAccess {
    @Mutable
    @Accessor("blockPos")
    void sanctuary$position(BlockPos position);
}
