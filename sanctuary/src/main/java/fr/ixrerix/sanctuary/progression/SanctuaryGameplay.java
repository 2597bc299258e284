/*
 * Decides per server whether Sanctuary gameplay applies. At server start it notes whether the
 * overworld data was not yet initialized; when the overworld loads it freezes the use_sanctuary
 * rule and that flag into a Choice, and both maps drop the server when it stops. supported and
 * locked read only that frozen Choice, so changing the rule later has no effect until the
 * overworld loads again.
 */
package fr.ixrerix.sanctuary.progression;

import fr.ixrerix.sanctuary.SanctuaryMod;
import fr.ixrerix.sanctuary.operator.OperatorService;
import fr.ixrerix.sanctuary.testing.QuickTestWorld;
import fr.ixrerix.sanctuary.worldgen.SanctuaryChunkGenerator;

import java.nio.file.Files;
import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLevelEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.gamerule.v1.GameRuleBuilder;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gamerules.GameRule;
import net.minecraft.world.level.gamerules.GameRuleCategory;
import net.minecraft.world.level.storage.LevelResource;

public final class SanctuaryGameplay {
	/**
	 * Defaults to true and is registered as soon as this class is initialized.
	 */
	public static final GameRule<Boolean> ENABLED = GameRuleBuilder.forBoolean(true).category(GameRuleCategory.PLAYER).buildAndRegister(
			SanctuaryMod.id("use_sanctuary"));

	private record Choice(boolean enabled, boolean newWorld) {}

	/**
	 * Weak keys mean an entry does not by itself keep a server object reachable.
	 */
	private static final Map<MinecraftServer, Choice> CHOICES = new WeakHashMap<>();
	private static final Map<MinecraftServer, Boolean> NEW_WORLDS = new WeakHashMap<>();

	private SanctuaryGameplay() {}

	public static void register() {
		ServerLifecycleEvents.SERVER_STARTING.register(s -> NEW_WORLDS.put(s, !s.getWorldData().overworldData().isInitialized()));
		ServerLevelEvents.LOAD.register((s, level) -> {
			// remove consumes the start-time flag, and Boolean.TRUE.equals treats a missing flag
			// as a world that is not new.
			if (level.dimension() == Level.OVERWORLD)
				CHOICES.put(s, new Choice(level.getGameRules().get(ENABLED), Boolean.TRUE.equals(NEW_WORLDS.remove(s))));
		});
		ServerLifecycleEvents.SERVER_STOPPED.register(s -> {
			CHOICES.remove(s);
			NEW_WORLDS.remove(s);
		});
	}

	public static boolean supported(MinecraftServer s) {
		var choice = CHOICES.get(s);
		if (choice == null || !choice.enabled()) return false;
		// With the rule on, any one of these suffices: a world created in this run, the Sanctuary
		// chunk generator, an active quick test world, or an existing
		// data/sanctuary-inhabitants.json in the world folder.
		return choice.newWorld() || s.overworld().getChunkSource().getGenerator() instanceof SanctuaryChunkGenerator || QuickTestWorld.active(
				s) || Files.isRegularFile(s.getWorldPath(LevelResource.ROOT).resolve("data/sanctuary-inhabitants.json"));
	}

	public static boolean locked(MinecraftServer s) {
		// True from the overworld load until the server stops, whatever the rule's value.
		return s != null && CHOICES.containsKey(s);
	}

	public static void explainLocked(MinecraftServer s) {
		for (var player : s.getPlayerList().getPlayers())
			if (OperatorService.allowed(player))
				player.sendSystemMessage(Component.translatable("sanctuary.gameplay.creation_only"));
	}
}
