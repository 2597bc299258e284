/*
 * Turns a model import failure into a translated statuary error key.
 */
package fr.ixrerix.sanctuary.client;

import net.minecraft.network.chat.Component;

final class ModelImportErrors {

	static Component message(Throwable error) {
		// A null error or a null message falls through to the generic file error.
		String key = error == null ? "" : String.valueOf(error.getMessage());
		if (key.startsWith("glb_")) {
			return Component.translatable("sanctuary.statuary.error." + key.substring(4));
		}
		// The three size limits share the single model_limit message.
		if (key.equals("model_limit") || key.equals("block_limit") || key.equals("size_limit")) {
			return Component.translatable("sanctuary.statuary.error.model_limit");
		}
		return Component.translatable("sanctuary.statuary.error.file");
	}

	private ModelImportErrors() {}
}
