// Stand-in for Minecraft's SoundEvent: only what Sanctuary calls.
package net.minecraft.sounds;

public class SoundEvent {
}
