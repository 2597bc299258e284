// Stand-in for Minecraft's PlayerModel: only what Sanctuary calls.
package net.minecraft.client.model.player;

public class PlayerModel {
}
