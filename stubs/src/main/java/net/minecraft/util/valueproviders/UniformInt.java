// Stand-in for Minecraft's UniformInt: only what Sanctuary calls.
package net.minecraft.util.valueproviders;

public class UniformInt extends IntProvider {

    private final int min;

    private final int max;

    private UniformInt(int min, int max) {
        this.min = min;
        this.max = max;
    }

    public static UniformInt of(int min, int max) {
        return new UniformInt(min, max);
    }
}
