// Stand-in for Minecraft's JukeboxBlockEntity: only what Sanctuary calls.
package net.minecraft.world.level.block.entity;

public class JukeboxBlockEntity {
}
