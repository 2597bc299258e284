// Stand-in for Minecraft's LookControl: only what Sanctuary calls (keeps the wanted look target).
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public class LookControl {
    protected final Mob mob;
    protected double wantedX, wantedY, wantedZ;
    protected boolean lookAtCooldown;

    public LookControl(Mob mob) { this.mob = mob; }
    /**
     * yMax and xMax are ignored here; the real class keeps them as turn limits.
     */
    public void setLookAt(double x, double y, double z, float yMax, float xMax) { wantedX = x; wantedY = y; wantedZ = z; lookAtCooldown = true; }
    public void setLookAt(Entity entity, float yMax, float xMax) { setLookAt(entity.getX(), entity.getEyeY(), entity.getZ(), yMax, xMax); }
}
