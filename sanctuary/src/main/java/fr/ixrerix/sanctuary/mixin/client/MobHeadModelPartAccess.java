/*
 * Accessors exposing ModelPart's private cube list and its map of named child parts.
 */
package fr.ixrerix.sanctuary.mixin.client;

import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ModelPart.class)
public interface MobHeadModelPartAccess {
	@Accessor("cubes")
	List<ModelPart.Cube> sanctuary$cubes();

	@Accessor("children")
	Map<String, ModelPart> sanctuary$children();
}
