/*
 * Builds a settings button that either opens the personal pack folder or creates it. Creation runs
 * on the IO pool, and the button is updated back on the client thread. create() copies the mod's
 * assets, texture overrides, template files and icon into a hidden staging directory. It then
 * moves that directory into place in one step. If the target already exists, it is accepted only
 * when it is a directory, and staging leftovers are removed in every case.
 */
package fr.ixrerix.sanctuary.client;

import com.mojang.blaze3d.Blaze3D;

import fr.ixrerix.sanctuary.SanctuaryMod;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;

/** Explicit user action: copy the shipped pack template into an editable resource pack folder. */
public final class ResourcePackTemplate {
	public static final String FOLDER = "Sanctuary-Custom";

	private ResourcePackTemplate() {
	}

	public static Button button(Path packDirectory) {
		Path target = packDirectory.resolve(FOLDER);
		// The label is chosen when the button is built, so the click handler checks again in case
		// the folder appeared later.
		return Button.builder(label(Files.isDirectory(target, LinkOption.NOFOLLOW_LINKS)
				? "open_copy" : "customize"), button -> {
			if (Files.isDirectory(target, LinkOption.NOFOLLOW_LINKS)) {
				Blaze3D.openPath(target);
				return;
			}
			// Disabling the button during the copy stops a second click from starting another run.
			button.active = false;
			button.setMessage(label("creating"));
			Util.ioPool().execute(() -> {
				try {
					create(packDirectory);
					// Button state is only touched on the client thread, both on success and on
					// failure.
					Minecraft.getInstance().execute(() -> {
						button.active = true;
						button.setMessage(label("open_copy"));
						button.setTooltip(Tooltip.create(label("copy_ready")));
					});
				} catch (IOException | RuntimeException error) {
					SanctuaryMod.LOGGER.error("Could not create personal Sanctuary resource pack", error);
					Minecraft.getInstance().execute(() -> {
						button.active = true;
						button.setMessage(label("copy_failed"));
						button.setTooltip(Tooltip.create(label("copy_failed_help")));
					});
				}
			});
		}).width(308).tooltip(Tooltip.create(label("customize_help"))).build();
	}

	/**
	 * Synchronized so concurrent calls in this process never build two copies at once; the move
	 * below also handles a folder created by anything else in the meantime.
	 */
	public static synchronized Path create(Path packDirectory) throws IOException {
		Path directory = packDirectory.toAbsolutePath().normalize();
		Files.createDirectories(directory);
		Path target = directory.resolve(FOLDER);
		if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) return existing(target);
		ModContainer mod = FabricLoader.getInstance().getModContainer("sanctuary").orElseThrow();
		// Staging sits beside the pack directory, not inside it, so a half-built copy never shows
		// up among the packs.
		Path staging = Files.createTempDirectory(directory.getParent(), ".sanctuary-template-");
		try {
			// Later copies replace earlier files, so the texture assets override the mod assets
			// and the template files override both.
			copyTree(mod.findPath("assets").orElseThrow(), staging.resolve("assets"));
			copyTree(mod.findPath("resourcepacks/textures/assets").orElseThrow(), staging.resolve("assets"));
			copyTree(mod.findPath("resourcepacks/template").orElseThrow(), staging);
			Files.copy(mod.findPath("resourcepacks/textures/pack.png").orElseThrow(),
					staging.resolve("pack.png"));
			try {
				// The move does not replace an existing target; if one appeared meanwhile, the
				// existing folder is returned after the directory check.
				Files.move(staging, target);
			} catch (FileAlreadyExistsException race) {
				return existing(target);
			}
			return target;
		} finally {
			// After a successful move staging no longer exists, so this only cleans up failed or
			// raced runs; reverse order deletes children before their parents.
			if (Files.exists(staging)) {
				try (Stream<Path> files = Files.walk(staging)) {
					for (Path file : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(file);
				}
			}
		}
	}

	private static Path existing(Path target) throws IOException {
		if (!Files.isDirectory(target, LinkOption.NOFOLLOW_LINKS))
			throw new IOException("Personal pack path already exists and is not a directory: " + target);
		return target;
	}

	private static void copyTree(Path source, Path destination) throws IOException {
		try (Stream<Path> files = Files.walk(source)) {
			for (Path file : files.toList()) {
				if (Files.isSymbolicLink(file))
					throw new IOException("Unexpected asset symlink: " + file);
				// Resolving a string lets a source path from another file system provider map onto
				// the destination; normalizing and checking the prefix rejects entries that would
				// escape it.
				Path output = destination.resolve(source.relativize(file).toString()).normalize();
				if (!output.startsWith(destination))
					throw new IOException("Invalid asset path: " + file);
				if (Files.isDirectory(file)) Files.createDirectories(output);
				else Files.copy(file, output, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	private static Component label(String key) {
		return Component.translatable("sanctuary.resource_pack." + key);
	}
}
