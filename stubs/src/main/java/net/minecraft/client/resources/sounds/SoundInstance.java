// Stand-in for Minecraft's SoundInstance: only what Sanctuary calls.
package net.minecraft.client.resources.sounds;

public interface SoundInstance {
    /** How a sound fades with distance. */
    enum Attenuation { NONE, LINEAR }
    static net.minecraft.util.RandomSource createUnseededRandom() { return net.minecraft.util.RandomSource.create(); }
}
