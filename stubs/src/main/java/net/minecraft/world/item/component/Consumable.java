// Stand-in for Minecraft's Consumable: only what Sanctuary calls.
package net.minecraft.world.item.component;

public class Consumable {
}
