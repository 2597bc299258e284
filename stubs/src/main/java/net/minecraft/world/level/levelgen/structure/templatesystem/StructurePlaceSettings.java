// Stand-in for Minecraft's StructurePlaceSettings: only what Sanctuary calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

public class StructurePlaceSettings {
}
