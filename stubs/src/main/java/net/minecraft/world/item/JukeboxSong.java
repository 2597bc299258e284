// Stand-in for Minecraft's JukeboxSong: only what Sanctuary calls.
package net.minecraft.world.item;

public class JukeboxSong {
}
