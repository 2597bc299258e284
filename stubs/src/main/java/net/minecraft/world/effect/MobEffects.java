// Stand-in for Minecraft's MobEffects: only what Sanctuary calls.
package net.minecraft.world.effect;

public class MobEffects {
}
