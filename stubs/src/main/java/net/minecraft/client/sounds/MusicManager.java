// Stand-in for Minecraft's MusicManager: only what Sanctuary calls.
package net.minecraft.client.sounds;

public class MusicManager {
}
