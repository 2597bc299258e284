// Stand-in for Minecraft's GameRenderer: only what Sanctuary calls.
package net.minecraft.client.renderer;

public class GameRenderer {
    protected void preparePostEffects(java.util.List<net.minecraft.resources.Identifier> ids) {
    }

    protected void applyPostEffects() {
    }

    protected boolean renderBlockOutline;

    private final java.util.List<net.minecraft.resources.Identifier> requestedPostEffects = new java.util.ArrayList<>();

    public java.util.List<net.minecraft.resources.Identifier> getRequestedPostEffects() {
        return requestedPostEffects;
    }
    private final GameRenderState gameRenderState = new GameRenderState();
    private final net.minecraft.client.Camera mainCamera = new net.minecraft.client.Camera();
    private final com.mojang.blaze3d.pipeline.RenderTarget mainRenderTarget = new com.mojang.blaze3d.pipeline.TextureTarget("Main", 854, 480, true);
    public GameRenderState gameRenderState() { return gameRenderState; }
    public net.minecraft.client.Camera mainCamera() { return mainCamera; }
    public com.mojang.blaze3d.pipeline.RenderTarget mainRenderTarget() { return mainRenderTarget; }
    public java.util.List<net.minecraft.resources.Identifier> getAppliedPostEffects() { return java.util.List.copyOf(getRequestedPostEffects()); }
    public void setRenderBlockOutline(boolean render) { renderBlockOutline = render; }
    public void resize(int width, int height) { mainRenderTarget.resize(width, height); }
    public void update(net.minecraft.client.DeltaTracker delta) { }
    public void extract(net.minecraft.client.DeltaTracker delta, boolean advance) { }
    /**
     * Draws nothing in this stub, unlike Minecraft, where this draws the world.
     */
    public void renderLevel() { }
    protected void render3dHud() { }
}
