// Stand-in for the host's GameRenderState: only what Sanctuary calls.
package net.minecraft.client.renderer;

public class GameRenderState {
    public final net.minecraft.client.renderer.state.level.LevelRenderState levelRenderState = new net.minecraft.client.renderer.state.level.LevelRenderState();
    public final OptionsRenderState optionsRenderState = new OptionsRenderState();
    public final java.util.List<net.minecraft.resources.Identifier> requestedPostEffects = new java.util.ArrayList<>();
    /** The player options that shape the frame. */
    public static final class OptionsRenderState { public boolean bobView = true; public double damageTiltStrength = 1.0; public float screenEffectScale = 1.0F; }
}
