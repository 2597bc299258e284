// Stand-in for Minecraft's PlayerInfo: only what Sanctuary calls.
package net.minecraft.client.multiplayer;

public class PlayerInfo {
    public net.minecraft.network.chat.Component getTabListDisplayName() {
        return null;
    }
}
