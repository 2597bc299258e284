// Stand-in for Minecraft's HitResult: only what Sanctuary calls.
package net.minecraft.world.phys;

public class HitResult {

    protected net.minecraft.world.phys.Vec3 location;

    public net.minecraft.world.phys.Vec3 getLocation() {
        return location;
    }

    public Type getType() {
        return Type.MISS;
    }

    public enum Type {
        MISS, BLOCK, ENTITY
    }
}
