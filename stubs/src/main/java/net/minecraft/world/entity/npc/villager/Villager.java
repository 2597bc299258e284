// Stand-in for Minecraft's Villager: only what Sanctuary calls.
package net.minecraft.world.entity.npc.villager;

public class Villager extends net.minecraft.world.entity.npc.villager.AbstractVillager {
    public Villager(net.minecraft.world.entity.EntityType<? extends Villager> type, net.minecraft.world.level.Level level) { super(type, level); }
    /**
     * Always null in this stub, while Minecraft creates and returns a baby villager.
     */
    public Villager getBreedOffspring(net.minecraft.server.level.ServerLevel level, net.minecraft.world.entity.AgeableMob partner) {
        return null;
    }

    private VillagerData villagerData = new VillagerData(VillagerType.PLAINS, null, 1);
    private boolean villagerDataFinalized;
    private int villagerXp;

    public VillagerData getVillagerData() {
        return villagerData;
    }

    public void setVillagerData(VillagerData data) {
        this.villagerData = data;
    }

    public void setVillagerDataFinalized(boolean finalized) {
        this.villagerDataFinalized = finalized;
    }

    public void setVillagerXp(int xp) {
        this.villagerXp = xp;
    }
}
