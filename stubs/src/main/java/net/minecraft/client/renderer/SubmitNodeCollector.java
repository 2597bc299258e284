// Stand-in for Minecraft's SubmitNodeCollector: only what Sanctuary calls.
package net.minecraft.client.renderer;

public class SubmitNodeCollector {
}
