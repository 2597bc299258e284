// Stand-in for Minecraft's EntityBoundSoundInstance: only what Sanctuary calls.
package net.minecraft.client.resources.sounds;

public class EntityBoundSoundInstance {
}
