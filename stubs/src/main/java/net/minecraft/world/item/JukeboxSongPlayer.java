// Stand-in for Minecraft's JukeboxSongPlayer: only what Sanctuary calls.
package net.minecraft.world.item;

public class JukeboxSongPlayer {
    protected net.minecraft.core.BlockPos blockPos;
}
