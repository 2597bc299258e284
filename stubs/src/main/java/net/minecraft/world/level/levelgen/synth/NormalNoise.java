// Stand-in for Minecraft's NormalNoise: only its NoiseParameters, the entries of Registries.NOISE.
package net.minecraft.world.level.levelgen.synth;

public class NormalNoise {
    public record NoiseParameters(int firstOctave, java.util.List<Double> amplitudes) {
    }
}
