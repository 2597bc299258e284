// Stand-in for Minecraft's ServerboundPlaceRecipePacket: only what Sanctuary calls.
package net.minecraft.network.protocol.game;

public class ServerboundPlaceRecipePacket {
}
