/*
 * Builds a relief mask from a 65 by 65 grid of noise samples taken once in the constructor, then
 * answers per-column queries by bilinear interpolation. province compares the interpolated noise
 * with thresholds taken from the sample distribution and fades it by distance from the origin.
 * sourceY and ceilingErosion are static height curves that callers combine with that province
 * value.
 */
package fr.ixrerix.sanctuary.worldgen;

import java.util.Arrays;

import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;

/** Relief province mask from a sampled noise grid, with height compression above y 170 and erosion near y 340. */
public final class BalancedRelief303 {
    /**
     * Row-major grid indexed z*65+x, sampled at x and z from -64 to 64 in steps of 2, all at y 87.
     */
    private final float[] samples = new float[65 * 65];
    private final double radius, low, high; private final long seed;
    public BalancedRelief303(DensitySampler noise, double radius, long seed) {
        this.radius = radius; this.seed = seed; float[] distribution = new float[65 * 65]; int count = 0;
        for (int z = 0; z < 65; z++) for (int x = 0; x < 65; x++) {
            float value = noise.sampleValue(SamplerContext.EMPTY_UNCACHED, x * 2 - 64, 87, z * 2 - 64);
            samples[z * 65 + x] = value; if (Math.hypot(x - 32, z - 32) <= 26) distribution[count++] = value;
        }
        // low is the median of the samples within 26 cells of the centre and high the 82nd
        // percentile, kept at least 0.0001 above low so province never divides by zero.
        Arrays.sort(distribution, 0, count); low = distribution[count / 2]; high = Math.max(low + .0001, distribution[(int) (count * .82)]);
    }
    public double province(int x, int z) {
        // Maps -radius..radius onto 0..64: with radius 256, x=0 gives 32, and x=256 clamps just
        // under 64, so ix+1 is at most 64.
        double gx=Math.clamp((x / radius + 1) * 32, 0, 63.999999), gz=Math.clamp((z / radius + 1) * 32, 0, 63.999999);
        int ix=(int)gx, iz=(int)gz; double fx=gx-ix, fz=gz-iz;
        double n=lerp(fz,lerp(fx,samples[iz*65+ix],samples[iz*65+ix+1]),lerp(fx,samples[(iz+1)*65+ix],samples[(iz+1)*65+ix+1]));
        // The noise term is multiplied by a ramp from distance 48 to 88, a fade as distance/radius
        // goes from 0.68 to 0.90, and Relief30.influence.
        double distance=Math.hypot(x,z); return smooth((n-low)/(high-low))*smooth((distance-48)/40)*(1-smooth((distance/radius-.68)/.22))*Relief30.influence(seed,x,z,radius);
    }
    /**
     * Compresses heights above 170 once province is positive: at y=200 with province 1, smooth
     * gives 1, so 170+30/1.95 ≈ 185.4.
     */
    public static double sourceY(int y,double province){return y>170&&!(province<=0)?170+(y-170)/(1+.95*province*smooth((y-170)/30.)):y;}
    public static double ceilingErosion(int y){return 2.0*smooth((y-340)/36.);} private static double lerp(double t,double a,double b){return a+t*(b-a);} private static double smooth(double t){t=Math.clamp(t,0,1);return t*t*(3-2*t);}
}
