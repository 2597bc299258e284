// Stand-in for Minecraft's EntityAttachment: only what Sanctuary calls.
package net.minecraft.world.entity;

public class EntityAttachment {
}
