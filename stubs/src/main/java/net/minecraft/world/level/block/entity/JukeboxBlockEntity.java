// Stand-in for Minecraft's JukeboxBlockEntity: only what Sanctuary calls.
package net.minecraft.world.level.block.entity;

public class JukeboxBlockEntity extends net.minecraft.world.level.block.entity.BlockEntity {
    /**
     * Null here; Minecraft always gives the jukebox's song player.
     */
    public net.minecraft.world.item.JukeboxSongPlayer getSongPlayer() { return null; }
}
