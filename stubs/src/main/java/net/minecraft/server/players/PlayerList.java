// Stand-in for Minecraft's PlayerList: only what Sanctuary calls.
package net.minecraft.server.players;

public class PlayerList {
}
