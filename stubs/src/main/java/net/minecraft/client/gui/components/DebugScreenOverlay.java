// Stand-in for Minecraft's DebugScreenOverlay: only what Sanctuary calls.
package net.minecraft.client.gui.components;

public class DebugScreenOverlay {
    /**
     * Every chart flag is fixed false here, whatever the debug screen shows.
     */
    public boolean showFpsCharts() {
        return false;
    }

    public boolean showNetworkCharts() {
        return false;
    }

    public boolean showProfilerChart() {
        return false;
    }

    public boolean showLightmapTexture() {
        return false;
    }
}
