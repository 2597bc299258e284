// Stand-in for Minecraft's MobEffect: only what Sanctuary calls.
package net.minecraft.world.effect;

public class MobEffect {
    private final MobEffectCategory category;
    private final int color;
    private final boolean instantaneous;

    protected MobEffect(MobEffectCategory category, int color, boolean instantaneous) { this.category = category; this.color = color; this.instantaneous = instantaneous; }
    public MobEffectCategory getCategory() { return category; }
    public boolean isInstantaneous() { return instantaneous; }
    /**
     * Does nothing here; Minecraft's base version calls applyEffectTick.
     */
    public void applyInstantaneousEffect(net.minecraft.server.level.ServerLevel level, net.minecraft.world.entity.Entity source, net.minecraft.world.entity.Entity indirect, net.minecraft.world.entity.LivingEntity target, int amplifier, double health) {}
}
