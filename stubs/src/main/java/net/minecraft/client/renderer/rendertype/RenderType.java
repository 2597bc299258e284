// Stand-in for Minecraft's RenderType: only what Sanctuary calls.
package net.minecraft.client.renderer.rendertype;

public class RenderType {
    protected net.minecraft.client.renderer.rendertype.RenderSetup state;
    private final String name;
    public RenderType(String name) { this.name = name; }
    @Override public String toString() { return name; }
}
