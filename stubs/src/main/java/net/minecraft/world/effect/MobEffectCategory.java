// Stand-in for Minecraft's MobEffectCategory: only what Sanctuary calls.
package net.minecraft.world.effect;

public enum MobEffectCategory {
    BENEFICIAL, HARMFUL, NEUTRAL;
}
