/*
 * Exposes the Identifier stored in the location field of a RenderSetup texture binding.
 */
package fr.ixrerix.sanctuary.mixin.client;

import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(targets = "net.minecraft.client.renderer.rendertype.RenderSetup$TextureBinding")
public interface CompanionTextureBindingAccess {
    @Accessor("location")
    Identifier sanctuary$location();
}
