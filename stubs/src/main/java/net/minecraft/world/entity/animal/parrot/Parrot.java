// Stand-in for Minecraft's Parrot: only what Sanctuary calls.
package net.minecraft.world.entity.animal.parrot;

public class Parrot extends net.minecraft.world.entity.TamableAnimal {
    public Parrot(net.minecraft.world.entity.EntityType<? extends Parrot> type, net.minecraft.world.level.Level level) { super(type, level); }
    /**
     * Always null here, unlike Minecraft's, which returns a sound.
     */
    protected static net.minecraft.sounds.SoundEvent getImitatedSound(net.minecraft.world.entity.EntityType<?> type) {
        return null;
    }
    public float flap, oFlap, flapSpeed, oFlapSpeed;
}
