// Stand-in for Minecraft's MoveControl: only what Sanctuary calls.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

public class MoveControl {
    protected final Mob mob;

    public MoveControl(Mob mob) { this.mob = mob; }
}
