/*
 * Picks a cavern biome for a block from its height and two noise values, trying fixed rules in
 * order and returning the first that matches. Oak forest is the fallback.
 */
package fr.ixrerix.sanctuary.worldgen;

/** Picks a cavern biome from block height, terrain variation and moisture. */
public final class CavernBiomePalette {
    public enum Kind {OAK_FOREST,BIRCH_FOREST,CLEARING,DRY_WOODLAND,ROCKY_HEATH,DARK_GROVE,BAMBOO_GROVE,SULFUR_DEPTHS,LUSH_CAVES,DRIPSTONE_CAVES}
    private CavernBiomePalette(){}
    public static Kind select(int blockY,float variation,float moisture){
        // Higher variation or moisture lowers the effective elevation, by up to 16 and 10 blocks.
        double elevation=blockY-Math.clamp(variation,-1,1)*16-Math.clamp(moisture,-1,1)*10;
        if(blockY<176&&elevation<168&&variation>.22f&&variation<.42f&&moisture>-.42f&&moisture<-.12f)return Kind.SULFUR_DEPTHS;
        if(variation>.48f)return Kind.ROCKY_HEATH;
        if(blockY<184&&elevation<180){if(moisture>.05f&&variation>-.32f)return Kind.LUSH_CAVES;if(moisture<-.18f&&variation<.22f)return Kind.DRIPSTONE_CAVES;}
        // Lower ground adds up to 0.55 to moisture: blockY 200 with both values 0 gives 0 plus
        // 14/160, or 0.0875, above -0.08, so DARK_GROVE.
        if(elevation<214){if(variation<-.45f&&moisture>.40f)return Kind.BAMBOO_GROVE;double shelteredMoisture=moisture+Math.min(.55,(214-elevation)/160);if(shelteredMoisture>-.08)return Kind.DARK_GROVE;}
        if(moisture<-.55f&&variation>-.25f)return Kind.DRY_WOODLAND;if(Math.abs(variation)<.09f&&moisture<.35f)return Kind.CLEARING;
        return variation<-.33f?Kind.BIRCH_FOREST:Kind.OAK_FOREST;
    }
}
