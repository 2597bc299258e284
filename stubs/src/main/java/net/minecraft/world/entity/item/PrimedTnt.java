// Stand-in for Minecraft's PrimedTnt: only what Sanctuary calls.
package net.minecraft.world.entity.item;

public class PrimedTnt extends net.minecraft.world.entity.Entity {
    private final net.minecraft.world.entity.LivingEntity owner;
    private int fuse = 80;

    /**
     * Unlike Minecraft's, gives the TNT no random initial push.
     */
    public PrimedTnt(net.minecraft.world.level.Level level, double x, double y, double z, net.minecraft.world.entity.LivingEntity owner) {
        super(net.minecraft.world.entity.EntityTypes.TNT, level);
        setPos(x, y, z);
        this.owner = owner;
    }
    public net.minecraft.world.entity.LivingEntity getOwner() { return owner; }
    public int getFuse() { return fuse; }
    public void setFuse(int fuse) { this.fuse = fuse; }
}
