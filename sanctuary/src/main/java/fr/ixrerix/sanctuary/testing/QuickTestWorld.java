package fr.ixrerix.sanctuary.testing;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.levelgen.FlatLevelSource;

public final class QuickTestWorld {
	private static boolean enabled;

	private QuickTestWorld() {
	}

	public static void enable() {
		enabled = true;
	}

	/** True when quick test mode is enabled and the overworld uses a flat generator. */
	public static boolean active(MinecraftServer server) {
		// Both conditions are required: enable alone has no effect on a world that does not use a
		// flat generator.
		return enabled && server.overworld().getChunkSource().getGenerator() instanceof FlatLevelSource;
	}
}
