// Stand-in for Minecraft's ZombieVillager: only what Sanctuary calls.
package net.minecraft.world.entity.monster.zombie;

public class ZombieVillager extends net.minecraft.world.entity.monster.zombie.Zombie {
    protected int villagerConversionTime;
    private boolean converting;
    public boolean isConverting() { return converting; }
    public void setVillagerConversionTime(int ticks) { villagerConversionTime = ticks; converting = ticks > 0; }
}
