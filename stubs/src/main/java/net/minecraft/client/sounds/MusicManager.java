// Stand-in for Minecraft's MusicManager: only what Sanctuary calls.
package net.minecraft.client.sounds;

public class MusicManager {
    /**
     * Neither method does anything here; Minecraft starts and stops music.
     */
    public void startPlaying(net.minecraft.sounds.Music music) { }
    public void stopPlaying() { }
}
