// Stand-in for Minecraft's MoveControl: only what Sanctuary calls.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

public class MoveControl {
    protected final Mob mob;
    protected double wantedX, wantedY, wantedZ, speedModifier;

    public MoveControl(Mob mob) { this.mob = mob; }
    public void setWantedPosition(double x, double y, double z, double speed) { wantedX = x; wantedY = y; wantedZ = z; speedModifier = speed; }
    public void tick() {}
}
