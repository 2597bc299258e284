// Stand-in for the host's MultiPlayerGameMode: only what Sanctuary calls.
package net.minecraft.client.multiplayer;

public class MultiPlayerGameMode {
    public void stopDestroyBlock() { }
    /**
     * Sends nothing here; Minecraft sends the click to the server.
     */
    public void handleInventoryButtonClick(int containerId, int button) { }
}
