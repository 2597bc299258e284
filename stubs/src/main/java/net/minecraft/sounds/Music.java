// Stand-in for Minecraft's Music: only what Sanctuary calls.
package net.minecraft.sounds;

public class Music {
}
