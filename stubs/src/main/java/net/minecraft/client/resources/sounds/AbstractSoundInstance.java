// Stand-in for the host's AbstractSoundInstance: only what Sanctuary calls.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

public abstract class AbstractSoundInstance implements SoundInstance {
    protected final SoundEvent sound;
    protected final SoundSource source;
    protected final net.minecraft.util.RandomSource random;
    protected float volume = 1.0F, pitch = 1.0F;
    protected boolean looping, relative;
    protected SoundInstance.Attenuation attenuation = SoundInstance.Attenuation.LINEAR;
    protected AbstractSoundInstance(SoundEvent sound, SoundSource source, net.minecraft.util.RandomSource random) { this.sound = sound; this.source = source; this.random = random; }
}
