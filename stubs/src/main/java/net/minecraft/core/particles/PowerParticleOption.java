// Stand-in for Minecraft's PowerParticleOption: only what Sanctuary calls.
package net.minecraft.core.particles;

/**
 * Keeps type and power with no getters, unlike Minecraft.
 */
public class PowerParticleOption extends ParticleOptions {
    private final ParticleType<PowerParticleOption> type;
    private final float power;

    private PowerParticleOption(ParticleType<PowerParticleOption> type, float power) {
        this.type = type;
        this.power = power;
    }

    public static PowerParticleOption create(ParticleType<PowerParticleOption> type, float power) {
        return new PowerParticleOption(type, power);
    }
}
