// Stand-in for Minecraft's DragonFlightHistory: the dragon's recent heights and turns, recorded.
package net.minecraft.world.entity.boss.enderdragon;

public class DragonFlightHistory {
    private int recorded;

    public void record(double y, float yRot) {
        // Only counts calls; y and yRot are not kept, unlike the real history.
        recorded++;
    }
}
