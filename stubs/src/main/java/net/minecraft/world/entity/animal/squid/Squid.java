// Stand-in for Minecraft's Squid: only what Sanctuary calls.
package net.minecraft.world.entity.animal.squid;

public class Squid {
}
