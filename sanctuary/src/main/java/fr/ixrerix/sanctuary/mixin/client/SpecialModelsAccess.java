/*
 * Gives static access to the id mapper that links identifiers to special model renderer codecs, so
 * other code can reach the registered renderer types.
 */
package fr.ixrerix.sanctuary.mixin.client;

import com.mojang.serialization.MapCodec;

import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.client.renderer.special.SpecialModelRenderers;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ExtraCodecs;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(SpecialModelRenderers.class)
public interface SpecialModelsAccess {
    @Accessor("ID_MAPPER")
    static ExtraCodecs.LateBoundIdMapper<
                    Identifier, MapCodec<? extends SpecialModelRenderer.Unbaked<?>>>
            sanctuary$types() {
        // Mixin supplies the real body that returns the field, so this throw is reached only if
        // the accessor was not applied.
        throw new AssertionError();
    }
}
