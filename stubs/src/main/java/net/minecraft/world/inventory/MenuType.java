// Stand-in for Minecraft's MenuType: only what Sanctuary calls.
package net.minecraft.world.inventory;

public class MenuType<T> {
}
