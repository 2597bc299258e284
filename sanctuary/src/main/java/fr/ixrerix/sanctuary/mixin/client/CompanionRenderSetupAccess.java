/*
 * Exposes the private textures map of RenderSetup, keyed by name, so it can be read from outside
 * the class.
 */
package fr.ixrerix.sanctuary.mixin.client;

import java.util.Map;

import net.minecraft.client.renderer.rendertype.RenderSetup;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(RenderSetup.class)
public interface CompanionRenderSetupAccess {
    @Accessor("textures")
    Map<String, ?> sanctuary$textures();
}
