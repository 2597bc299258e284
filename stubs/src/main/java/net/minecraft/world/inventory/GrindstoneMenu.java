// Stand-in for Minecraft's GrindstoneMenu: only what Sanctuary calls.
package net.minecraft.world.inventory;

public class GrindstoneMenu {
}
