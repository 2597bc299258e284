// Stand-in for Minecraft's CollisionContext: only what Sanctuary calls.
package net.minecraft.world.phys.shapes;

public class CollisionContext {
}
