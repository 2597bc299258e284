// Stand-in for Minecraft's JukeboxSong: only what Sanctuary calls.
package net.minecraft.world.item;

public class JukeboxSong {
    /**
     * Never set, so soundEvent() gives null; every song in the game carries one.
     */
    private net.minecraft.core.Holder<net.minecraft.sounds.SoundEvent> soundEvent;
    public net.minecraft.core.Holder<net.minecraft.sounds.SoundEvent> soundEvent() { return soundEvent; }
    /** The song a stack plays in a jukebox; none here. */
    public static java.util.Optional<net.minecraft.core.Holder<JukeboxSong>> fromStack(net.minecraft.world.item.ItemStack stack) { return java.util.Optional.empty(); }
}
