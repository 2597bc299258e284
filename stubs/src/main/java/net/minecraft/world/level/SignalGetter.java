// Stand-in for Minecraft's SignalGetter: only what Sanctuary calls.
package net.minecraft.world.level;

public class SignalGetter {
}
