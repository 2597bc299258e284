// Stand-in for Minecraft's EvokerFangs: only what Sanctuary calls.
package net.minecraft.world.entity.projectile;

public class EvokerFangs extends net.minecraft.world.entity.Entity {
    private final int warmupDelayTicks;
    private final net.minecraft.world.entity.LivingEntity owner;

    public EvokerFangs(net.minecraft.world.level.Level level, double x, double y, double z, float yRot, int warmupDelay, net.minecraft.world.entity.LivingEntity owner) {
        super(net.minecraft.world.entity.EntityTypes.EVOKER_FANGS, level);
        this.warmupDelayTicks = warmupDelay;
        this.owner = owner;
        setYRot(yRot);
        setPos(x, y, z);
    }
}
