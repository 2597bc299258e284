// Stand-in for Minecraft's LocatorBar: only what Sanctuary calls.
package net.minecraft.client.gui.contextualbar;

public class LocatorBar {
    private final net.minecraft.client.Minecraft minecraft;

    public LocatorBar(net.minecraft.client.Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /**
     * Draws nothing in this stub, unlike Minecraft, which draws the locator bar.
     */
    public void extractRenderState(net.minecraft.client.gui.GuiGraphicsExtractor graphics, net.minecraft.client.DeltaTracker delta) {
    }
}
