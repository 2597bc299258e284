// Stand-in for Minecraft's ClipContext: only what Sanctuary calls.
package net.minecraft.world.level;

public class ClipContext {
    public enum Block { COLLIDER, OUTLINE, VISUAL, FALLDAMAGE_RESETTING }
    public enum Fluid { NONE, SOURCE_ONLY, ANY, WATER }

    private final net.minecraft.world.phys.Vec3 from, to;
    private final Block block;
    private final Fluid fluid;
    private final net.minecraft.world.entity.Entity entity;

    public ClipContext(net.minecraft.world.phys.Vec3 from, net.minecraft.world.phys.Vec3 to, Block block, Fluid fluid, net.minecraft.world.entity.Entity entity) {
        this.from = from; this.to = to; this.block = block; this.fluid = fluid; this.entity = entity;
    }
    public net.minecraft.world.phys.Vec3 getTo() { return to; }
}
