// Stand-in for Minecraft's LocalPlayer: only what Sanctuary calls.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;

public class LocalPlayer extends net.minecraft.world.entity.player.Player {
    public ClientPacketListener connection;
    public LocalPlayer(ClientLevel level, com.mojang.authlib.GameProfile profile, ClientPacketListener connection) { super(level, profile); this.connection = connection; }
    /**
     * Always false in this stub, unlike Minecraft, which reports true while the player is using a
     * spyglass.
     */
    public boolean isScoping() { return false; }
    public void sendOverlayMessage(net.minecraft.network.chat.Component message) { net.minecraft.client.Minecraft.getInstance().gui.hud.setOverlayMessage(message, false); }
    private final net.minecraft.stats.StatsCounter stats = new net.minecraft.stats.StatsCounter();
    public net.minecraft.stats.StatsCounter getStats() { return stats; }
    private net.minecraft.world.phys.HitResult raycastHitResult(float partialTick, net.minecraft.world.entity.Entity camera) { return camera.pick(blockInteractionRange(), partialTick, false); }
}
