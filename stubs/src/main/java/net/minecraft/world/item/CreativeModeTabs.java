// Stand-in for Minecraft's CreativeModeTabs: only what Sanctuary calls.
package net.minecraft.world.item;

public class CreativeModeTabs {
}
