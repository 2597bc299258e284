// Stand-in for Minecraft's SelectableSlotContainer: only what Sanctuary calls.
package net.minecraft.world.level.block;

public interface SelectableSlotContainer {
    int getRows();
    int getColumns();
}
