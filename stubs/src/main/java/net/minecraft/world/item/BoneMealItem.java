// Stand-in for Minecraft's BoneMealItem: only what Sanctuary calls.
package net.minecraft.world.item;

public class BoneMealItem {
}
