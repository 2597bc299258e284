// Stand-in for Minecraft's EnderDragon: only what Sanctuary calls.
package net.minecraft.world.entity.boss.enderdragon;

public class EnderDragon {
}
