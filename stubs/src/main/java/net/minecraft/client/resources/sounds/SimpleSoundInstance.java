// Stand-in for Minecraft's SimpleSoundInstance: only what Sanctuary calls.
package net.minecraft.client.resources.sounds;

public class SimpleSoundInstance extends AbstractSoundInstance {
    public SimpleSoundInstance(net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source, float volume, float pitch) { super(sound, source, net.minecraft.util.RandomSource.create()); this.volume = volume; this.pitch = pitch; }
    public static SimpleSoundInstance forUI(net.minecraft.core.Holder<net.minecraft.sounds.SoundEvent> sound, float pitch) { return new SimpleSoundInstance(sound.value(), net.minecraft.sounds.SoundSource.UI, 0.25F, pitch); }
}
