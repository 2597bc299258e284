// Stand-in for Minecraft's Hud: only what Sanctuary calls.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class Hud {
    private Component overlay;
    private boolean hidden;
    private int guiTicks;
    private final net.minecraft.client.gui.components.BossHealthOverlay bossOverlay = new net.minecraft.client.gui.components.BossHealthOverlay();
    /**
     * The animate flag is ignored and the message never times out, unlike the game's.
     */
    public void setOverlayMessage(Component message, boolean animate) { overlay = message; }
    public Component overlayMessage() { return overlay; }
    public boolean isHidden() { return hidden; }
    public int getGuiTicks() { return guiTicks; }
    public net.minecraft.client.gui.components.BossHealthOverlay getBossOverlay() { return bossOverlay; }
    public net.minecraft.client.waypoints.WaypointStyles getWaypointStyles() { return new net.minecraft.client.waypoints.WaypointStyles(); }

    public void extractDeferredSubtitles() {
    }
}
