// Stand-in for Minecraft's SubmitNodeCollection: only what Sanctuary calls.
package net.minecraft.client.renderer;

public class SubmitNodeCollection {
}
