/*
 * Picks a Rift biome family from block height and two climate values. Height is first lowered by
 * the clamped variation and moisture. The tests then run in a fixed order, and the first match
 * wins.
 */
package fr.ixrerix.sanctuary.worldgen;

/** Maps height and climate values to Rift biome families, including depths. */
public final class RiftBiomePalette {
    public enum Kind {
        OAK_FOREST,
        BIRCH_FOREST,
        CLEARING,
        DRY_WOODLAND,
        ROCKY_HEATH,
        DARK_GROVE,
        BAMBOO_GROVE,
        SULFUR_DEPTHS
    }

    private RiftBiomePalette() {
    }

    public static Kind select(int blockY, float variation, float moisture) {
        double elevation = blockY
                - Math.clamp(variation, -1.0F, 1.0F) * 16.0F
                - Math.clamp(moisture, -1.0F, 1.0F) * 10.0F;
        if (elevation < 184.0 && variation > 0.16F && moisture < 0.35F) {
            return Kind.SULFUR_DEPTHS;
        }
        if (variation > 0.48F) {
            return Kind.ROCKY_HEATH;
        }
        if (elevation < 214.0) {
            if (variation < -0.45F && moisture > 0.40F) {
                return Kind.BAMBOO_GROVE;
            }
            // Lower ground gains up to 0.55 extra moisture. For example, at elevation 200 with
            // moisture -0.2, the total is -0.2 + 14/160 = -0.1125, which is not above -0.08, so
            // the later checks decide.
            double shelteredMoisture = moisture + Math.min(0.55, (214.0 - elevation) / 160.0);
            if (shelteredMoisture > -0.08) {
                return Kind.DARK_GROVE;
            }
        }
        if (moisture < -0.55F && variation > -0.25F) {
            return Kind.DRY_WOODLAND;
        }
        if (Math.abs(variation) < 0.09F && moisture < 0.35F) {
            return Kind.CLEARING;
        }
        if (variation < -0.33F) {
            return Kind.BIRCH_FOREST;
        }
        return Kind.OAK_FOREST;
    }
}
