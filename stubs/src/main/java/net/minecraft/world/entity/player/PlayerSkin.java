// Stand-in for Minecraft's PlayerSkin: only what Sanctuary calls.
package net.minecraft.world.entity.player;

public class PlayerSkin {
}
