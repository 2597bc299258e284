// Stand-in for Minecraft's SimpleSoundInstance: only what Sanctuary calls.
package net.minecraft.client.resources.sounds;

public class SimpleSoundInstance {
}
