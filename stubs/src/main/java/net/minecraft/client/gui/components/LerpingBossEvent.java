// Stand-in for Minecraft's LerpingBossEvent: only what Sanctuary calls.
package net.minecraft.client.gui.components;

public class LerpingBossEvent {
}
