// Stand-in for Minecraft's AbstractTickableSoundInstance: only what Sanctuary calls.
package net.minecraft.client.resources.sounds;

public abstract class AbstractTickableSoundInstance extends AbstractSoundInstance implements TickableSoundInstance {
    private boolean stopped;
    protected AbstractTickableSoundInstance(net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source, net.minecraft.util.RandomSource random) { super(sound, source, random); }
    protected final void stop() { stopped = true; looping = false; }
    public boolean canStartSilent() { return false; }
}
