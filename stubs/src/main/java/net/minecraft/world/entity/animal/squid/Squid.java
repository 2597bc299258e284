// Stand-in for Minecraft's Squid: only what Sanctuary calls.
package net.minecraft.world.entity.animal.squid;

public class Squid extends net.minecraft.world.entity.AgeableMob {
    public float xBodyRot, xBodyRotO, zBodyRot, zBodyRotO, tentacleMovement, oldTentacleMovement, tentacleAngle, oldTentacleAngle;
}
