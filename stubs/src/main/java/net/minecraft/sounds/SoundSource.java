// Stand-in for Minecraft's SoundSource: only what Sanctuary calls.
package net.minecraft.sounds;

public class SoundSource {
}
