// Stand-in for Minecraft's SoundInstance: only what Sanctuary calls.
package net.minecraft.client.resources.sounds;

public class SoundInstance {
}
