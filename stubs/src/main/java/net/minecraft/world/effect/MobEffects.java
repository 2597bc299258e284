// Stand-in for Minecraft's MobEffects: only what Sanctuary calls.
package net.minecraft.world.effect;

public class MobEffects {
    public static final net.minecraft.core.Holder<MobEffect> SPEED = register("speed", MobEffectCategory.BENEFICIAL, false);
    public static final net.minecraft.core.Holder<MobEffect> SLOWNESS = register("slowness", MobEffectCategory.HARMFUL, false);
    public static final net.minecraft.core.Holder<MobEffect> STRENGTH = register("strength", MobEffectCategory.BENEFICIAL, false);
    public static final net.minecraft.core.Holder<MobEffect> RESISTANCE = register("resistance", MobEffectCategory.BENEFICIAL, false);
    public static final net.minecraft.core.Holder<MobEffect> INVISIBILITY = register("invisibility", MobEffectCategory.BENEFICIAL, false);
    public static final net.minecraft.core.Holder<MobEffect> BLINDNESS = register("blindness", MobEffectCategory.HARMFUL, false);
    public static final net.minecraft.core.Holder<MobEffect> HUNGER = register("hunger", MobEffectCategory.HARMFUL, false);
    public static final net.minecraft.core.Holder<MobEffect> WEAKNESS = register("weakness", MobEffectCategory.HARMFUL, false);
    public static final net.minecraft.core.Holder<MobEffect> POISON = register("poison", MobEffectCategory.HARMFUL, false);
    public static final net.minecraft.core.Holder<MobEffect> WITHER = register("wither", MobEffectCategory.HARMFUL, false);
    public static final net.minecraft.core.Holder<MobEffect> LEVITATION = register("levitation", MobEffectCategory.HARMFUL, false);
    public static final net.minecraft.core.Holder<MobEffect> DARKNESS = register("darkness", MobEffectCategory.HARMFUL, false);
    public static final net.minecraft.core.Holder<MobEffect> BREATH_OF_THE_NAUTILUS = register("breath_of_the_nautilus", MobEffectCategory.BENEFICIAL, false);

    /**
     * Every effect gets color 0 here, unlike Minecraft, where each effect has its own color.
     */
    private static net.minecraft.core.Holder<MobEffect> register(String name, MobEffectCategory category, boolean instantaneous) {
        MobEffect effect = new MobEffect(category, 0, instantaneous) {};
        return new net.minecraft.core.Holder.Reference<>(net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.MOB_EFFECT, net.minecraft.resources.Identifier.withDefaultNamespace(name)), effect);
    }
}
