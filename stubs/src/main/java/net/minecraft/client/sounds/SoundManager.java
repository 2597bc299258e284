// Stand-in for Minecraft's SoundManager: only what Sanctuary calls.
package net.minecraft.client.sounds;

public class SoundManager {
}
