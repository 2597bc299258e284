// Stand-in for Minecraft's EntityTypes: only what Sanctuary calls.
package net.minecraft.world.entity;

public class EntityTypes {
}
