// Stand-in for Minecraft's AbstractBoat: only what Sanctuary calls.
package net.minecraft.world.entity.vehicle.boat;

public class AbstractBoat {
}
