// Stand-in for the host's Connection: only what Sanctuary calls.
package net.minecraft.network;

/**
 * In this stub disconnect only keeps the reason; Minecraft's closes the channel.
 */
public class Connection {
    private net.minecraft.network.chat.Component disconnectReason;
    /** Closes the connection with a reason, which is kept. */
    public void disconnect(net.minecraft.network.chat.Component reason) { disconnectReason = reason; }
}
