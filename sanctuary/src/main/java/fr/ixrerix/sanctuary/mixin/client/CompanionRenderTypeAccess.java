/*
 * Exposes the private state field of a RenderType, which gives access to its RenderSetup and,
 * through that, to its textures.
 */
package fr.ixrerix.sanctuary.mixin.client;

import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(RenderType.class)
public interface CompanionRenderTypeAccess {
    @Accessor("state")
    RenderSetup sanctuary$setup();
}
