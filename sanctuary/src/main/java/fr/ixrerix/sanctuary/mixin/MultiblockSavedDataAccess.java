/*
 * Exposes SavedDataStorage's private getDataFile, so the file path for a saved-data id can be
 * found from outside the class.
 */
package fr.ixrerix.sanctuary.mixin;

import java.nio.file.Path;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.storage.SavedDataStorage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(SavedDataStorage.class)
public interface MultiblockSavedDataAccess {
    @Invoker("getDataFile")
    Path sanctuary$dataFile(Identifier id);
}
