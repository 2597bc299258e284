/*
 * Registers the mod's built-in "textures" resource pack with a translated title so that it is
 * enabled by default, and throws if Fabric refuses the registration.
 */
package fr.ixrerix.sanctuary.client;

import fr.ixrerix.sanctuary.SanctuaryMod;

import net.fabricmc.fabric.api.resource.v1.ResourceLoader;
import net.fabricmc.fabric.api.resource.v1.pack.PackActivationType;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class SanctuaryResourcePack {
	private SanctuaryResourcePack() {
	}

	public static void register() {
		// orElseThrow throws NoSuchElementException if no mod with id "sanctuary" is loaded.
		ModContainer mod = FabricLoader.getInstance().getModContainer("sanctuary").orElseThrow();
		MutableComponent title = Component.translatable("sanctuary.resource_pack.name");
		if (!ResourceLoader.registerBuiltinPack(SanctuaryMod.id("textures"), mod, title,
				PackActivationType.DEFAULT_ENABLED)) {
			throw new IllegalStateException("Missing built-in Sanctuary resource pack");
		}
	}
}
