// Stand-in for Minecraft's MobEffectInstance: only what Sanctuary calls.
package net.minecraft.world.effect;

public class MobEffectInstance {
}
