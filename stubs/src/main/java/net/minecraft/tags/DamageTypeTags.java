// Stand-in for Minecraft's DamageTypeTags: only what Sanctuary calls.
package net.minecraft.tags;

/**
 * Damage type tag keys in the default namespace, built as the game builds them.
 */
public class DamageTypeTags {
    public static final TagKey<net.minecraft.world.damagesource.DamageType> IS_PROJECTILE = create("is_projectile");
    public static final TagKey<net.minecraft.world.damagesource.DamageType> IS_FALL = create("is_fall");
    public static final TagKey<net.minecraft.world.damagesource.DamageType> IS_FREEZING = create("is_freezing");
    public static final TagKey<net.minecraft.world.damagesource.DamageType> BYPASSES_EFFECTS = create("bypasses_effects");
    public static final TagKey<net.minecraft.world.damagesource.DamageType> BYPASSES_RESISTANCE = create("bypasses_resistance");

    private static TagKey<net.minecraft.world.damagesource.DamageType> create(String name) {
        return TagKey.create(net.minecraft.core.registries.Registries.DAMAGE_TYPE, net.minecraft.resources.Identifier.withDefaultNamespace(name));
    }
}
