// Stand-in for Minecraft's MobEffectInstance: only what Sanctuary calls.
package net.minecraft.world.effect;

public class MobEffectInstance {
    protected int duration;
    private net.minecraft.core.Holder<MobEffect> effect;
    private int amplifier;
    private boolean ambient, visible = true, showIcon = true;

    public MobEffectInstance(net.minecraft.core.Holder<MobEffect> effect, int duration) { this(effect, duration, 0); }
    public MobEffectInstance(net.minecraft.core.Holder<MobEffect> effect, int duration, int amplifier) { this(effect, duration, amplifier, false, true, true); }
    public MobEffectInstance(net.minecraft.core.Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) {
        this.effect = effect; this.duration = duration; this.amplifier = amplifier; this.ambient = ambient; this.visible = visible; this.showIcon = showIcon;
    }
    public MobEffectInstance(MobEffectInstance other) { this(other.effect, other.duration, other.amplifier, other.ambient, other.visible, other.showIcon); }
    public net.minecraft.core.Holder<MobEffect> getEffect() { return effect; }
    public int getDuration() { return duration; }
    public int getAmplifier() { return amplifier; }
}
