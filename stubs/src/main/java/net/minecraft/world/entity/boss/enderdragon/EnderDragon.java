// Stand-in for Minecraft's EnderDragon: only what Sanctuary calls.
package net.minecraft.world.entity.boss.enderdragon;

public class EnderDragon extends net.minecraft.world.entity.Mob {
    public EnderDragon(net.minecraft.world.entity.EntityType<? extends EnderDragon> type, net.minecraft.world.level.Level level) { super(type, level); }
    public float oFlapTime;
    public float flapTime;
    /**
     * Here record only counts calls, storing no heights or turns.
     */
    public final net.minecraft.world.entity.boss.enderdragon.DragonFlightHistory flightHistory = new net.minecraft.world.entity.boss.enderdragon.DragonFlightHistory();
}
