/*
 * Exposes GameRenderer's post-effect preparation from a list of identifiers, the call that applies
 * those effects, and the flag for drawing the block outline.
 */
package fr.ixrerix.sanctuary.mixin.client;

import java.util.List;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(GameRenderer.class)
public interface PanoramaRendererAccess {
    @Invoker("preparePostEffects")
    void sanctuary$prepareEffects(List<Identifier> ids);

    @Invoker("applyPostEffects")
    void sanctuary$applyEffects();

    @Accessor("renderBlockOutline")
    boolean sanctuary$outline();
}
