// Stand-in for Minecraft's PotionContents: only what Sanctuary calls.
package net.minecraft.world.item.alchemy;

public class PotionContents {
    private final java.util.List<net.minecraft.world.effect.MobEffectInstance> customEffects;

    public PotionContents(java.util.List<net.minecraft.world.effect.MobEffectInstance> customEffects) { this.customEffects = customEffects; }
    /**
     * getAllEffects and hasEffects see only the custom effects here, whereas the game's versions
     * also count the effects of the base potion.
     */
    public Iterable<net.minecraft.world.effect.MobEffectInstance> getAllEffects() { return customEffects; }
    public boolean hasEffects() { return !customEffects.isEmpty(); }
}
