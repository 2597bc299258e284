// Stand-in for Minecraft's ContainerEventHandler: only what Sanctuary calls.
package net.minecraft.client.gui.components.events;

public class ContainerEventHandler {
}
