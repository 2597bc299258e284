// Stand-in for Minecraft's Creeper: only what Sanctuary calls.
package net.minecraft.world.entity.monster;

public class Creeper extends net.minecraft.world.entity.monster.Monster {
    private int swellDir = -1;

    public int getSwellDir() {
        return swellDir;
    }
}
