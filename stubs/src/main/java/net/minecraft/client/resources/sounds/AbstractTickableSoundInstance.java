// Stand-in for Minecraft's AbstractTickableSoundInstance: only what Sanctuary calls.
package net.minecraft.client.resources.sounds;

public class AbstractTickableSoundInstance {
}
