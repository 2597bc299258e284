// Stand-in for Minecraft's MobEffect: only what Sanctuary calls.
package net.minecraft.world.effect;

public class MobEffect {
}
