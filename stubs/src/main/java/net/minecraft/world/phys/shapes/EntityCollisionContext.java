// Stand-in for Minecraft's EntityCollisionContext: only what Sanctuary calls.
package net.minecraft.world.phys.shapes;

public class EntityCollisionContext {
}
