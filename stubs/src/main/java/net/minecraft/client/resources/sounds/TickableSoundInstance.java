// Stand-in for the host's TickableSoundInstance: only what Sanctuary calls.
package net.minecraft.client.resources.sounds;

public interface TickableSoundInstance extends SoundInstance {
    void tick();
}
