// Stand-in for Minecraft's SoundEvents: only what Sanctuary calls.
package net.minecraft.sounds;

public class SoundEvents {
}
