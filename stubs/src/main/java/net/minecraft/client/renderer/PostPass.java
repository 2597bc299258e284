// Stand-in for Minecraft's PostPass: only what Sanctuary calls.
package net.minecraft.client.renderer;

public class PostPass {
    private String name;
}
