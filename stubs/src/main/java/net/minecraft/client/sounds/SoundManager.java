// Stand-in for Minecraft's SoundManager: only what Sanctuary calls.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    private static final List<SoundInstance> PLAYING = new ArrayList<>();
    public void play(SoundInstance sound) { PLAYING.add(sound); }
    public void stop(SoundInstance sound) { PLAYING.remove(sound); }
    public void stop() { PLAYING.clear(); }
    /**
     * Stops nothing here; Minecraft stops the matching playing sounds.
     */
    public void stop(net.minecraft.resources.Identifier sound, net.minecraft.sounds.SoundSource source) { }
}
