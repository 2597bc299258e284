// Stand-in for Minecraft's SoundType: only what Sanctuary calls.
package net.minecraft.world.level.block;

/**
 * Fixed values here; Minecraft returns each type's own sounds and pitch.
 */
public class SoundType {
    public float getPitch() {
        return 1.0F;
    }

    public net.minecraft.sounds.SoundEvent getPlaceSound() {
        return null;
    }

    public net.minecraft.sounds.SoundEvent getBreakSound() {
        return null;
    }
    public net.minecraft.sounds.SoundEvent getHitSound() { return null; }
}
