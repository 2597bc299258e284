package fr.ixrerix.sanctuary.mixin;

import net.minecraft.world.level.levelgen.structure.ScatteredFeaturePiece;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Generates a setter for a scattered feature piece's private heightPosition field so other code
 * can assign it.
 */
@Mixin(ScatteredFeaturePiece.class)
public interface ScatteredHeight23Accessor {
    @Accessor("heightPosition")
    void sanctuary$heightPosition(int position);
}
