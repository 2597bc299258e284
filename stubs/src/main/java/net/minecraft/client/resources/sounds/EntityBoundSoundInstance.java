// Stand-in for Minecraft's EntityBoundSoundInstance: only what Sanctuary calls.
package net.minecraft.client.resources.sounds;

public class EntityBoundSoundInstance extends AbstractTickableSoundInstance {
    private final net.minecraft.world.entity.Entity entity;
    public EntityBoundSoundInstance(net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source, float volume, float pitch, net.minecraft.world.entity.Entity entity, long seed) { super(sound, source, net.minecraft.util.RandomSource.create(seed)); this.volume = volume; this.pitch = pitch; this.entity = entity; }
    /**
     * Only stops; Minecraft also moves the sound along with the entity.
     */
    @Override public void tick() { if (entity.isRemoved()) stop(); }
}
