// Stand-in for Minecraft's WorldCreationContext: only what Sanctuary calls.
package net.minecraft.client.gui.screens.worldselection;

public record WorldCreationContext(net.minecraft.world.level.levelgen.WorldDimensions selectedDimensions) {
    public WorldCreationContext withDimensions(net.minecraft.world.level.levelgen.WorldDimensions dimensions) { return new WorldCreationContext(dimensions); }
}
