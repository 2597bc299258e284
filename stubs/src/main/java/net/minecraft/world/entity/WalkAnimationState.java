// Stand-in for Minecraft's WalkAnimationState: only what Sanctuary calls.
package net.minecraft.world.entity;

public class WalkAnimationState {
    private float position, speed;
    /**
     * partialTick is ignored here; the real class interpolates by it.
     */
    public float position(float partialTick) { return position; }
    public float speed(float partialTick) { return speed; }
}
