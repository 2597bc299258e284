// Stand-in for Minecraft's NeutralMob: only what Sanctuary calls.
package net.minecraft.world.entity;

public class NeutralMob {
}
