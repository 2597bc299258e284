// Stand-in for Minecraft's BossHealthOverlay: only what Sanctuary calls.
package net.minecraft.client.gui.components;

public class BossHealthOverlay {
    /**
     * Left null here; Minecraft's overlay starts with an empty map.
     */
    protected java.util.Map<java.util.UUID, net.minecraft.client.gui.components.LerpingBossEvent> events;
}
