// Stand-in for Minecraft's ItemStackRenderState: only what Sanctuary calls.
package net.minecraft.client.renderer.item;

public class ItemStackRenderState {
    private boolean empty = true;
    public void clear() { empty = true; }
    public boolean isEmpty() { return empty; }
    void set() { empty = false; }
    /**
     * Draws nothing here; Minecraft submits each model layer.
     */
    public void submit(com.mojang.blaze3d.vertex.PoseStack pose, net.minecraft.client.renderer.SubmitNodeCollector collector, int light, int overlay, int outline) { }
}
