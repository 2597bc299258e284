// Stand-in for Minecraft's ParticleTypes: only what Sanctuary calls.
package net.minecraft.core.particles;

/**
 * These are plain objects that are registered nowhere, and a SimpleParticleType here is only a
 * ParticleOptions, not also a ParticleType as in Minecraft, so it cannot be passed where a
 * ParticleType is asked for.
 */
public class ParticleTypes {
    public static final SimpleParticleType END_ROD = new SimpleParticleType();
    public static final SimpleParticleType PORTAL = new SimpleParticleType();
    public static final SimpleParticleType HEART = new SimpleParticleType();
    public static final SimpleParticleType CRIT = new SimpleParticleType();
    public static final SimpleParticleType SMOKE = new SimpleParticleType();
    public static final SimpleParticleType GUST = new SimpleParticleType();
    public static final SimpleParticleType EXPLOSION = new SimpleParticleType();
    public static final SimpleParticleType ENCHANT = new SimpleParticleType();
    public static final SimpleParticleType CLOUD = new SimpleParticleType();
    public static final SimpleParticleType BUBBLE = new SimpleParticleType();
    public static final SimpleParticleType WITCH = new SimpleParticleType();
    public static final SimpleParticleType WHITE_SMOKE = new SimpleParticleType();
    public static final SimpleParticleType SQUID_INK = new SimpleParticleType();
    public static final SimpleParticleType SPORE_BLOSSOM_AIR = new SimpleParticleType();
    public static final SimpleParticleType SPLASH = new SimpleParticleType();
    public static final SimpleParticleType SONIC_BOOM = new SimpleParticleType();
    public static final SimpleParticleType SNEEZE = new SimpleParticleType();
    public static final SimpleParticleType SMALL_FLAME = new SimpleParticleType();
    public static final SimpleParticleType POOF = new SimpleParticleType();
    public static final SimpleParticleType HAPPY_VILLAGER = new SimpleParticleType();
    public static final SimpleParticleType FLAME = new SimpleParticleType();
    public static final SimpleParticleType EXPLOSION_EMITTER = new SimpleParticleType();
    public static final SimpleParticleType ENCHANTED_HIT = new SimpleParticleType();
    public static final SimpleParticleType ELECTRIC_SPARK = new SimpleParticleType();
    public static final ParticleType<PowerParticleOption> DRAGON_BREATH = new ParticleType<>();
    public static final ParticleType<BlockParticleOption> BLOCK = new ParticleType<>();
}
