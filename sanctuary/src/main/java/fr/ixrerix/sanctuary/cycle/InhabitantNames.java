/*
 * Decorates player display names with faction and prestige read from the progression session and
 * pushes display-name updates to online clients.
 */
package fr.ixrerix.sanctuary.cycle;

import fr.ixrerix.sanctuary.progression.ProgressionService;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class InhabitantNames {
	private InhabitantNames() {}

	/**
	 * Keeps the original name's style, prefixes the faction in its color plus a grey separator,
	 * and appends a prestige suffix from PrestigeNames only when prestige is positive.
	 */
	public static Component format(Component name, int color, int prestige, String faction, int factionColor) {
		MutableComponent result = Component.empty().withStyle(name.getStyle());
		if (faction != null && !faction.isBlank()) result.append(Component.literal(faction).withStyle(s -> s.withColor(factionColor))).append(Component.literal(" · ").withStyle(s -> s.withColor(0xaaaaaa)));
		result.append(name.copy().withStyle(s -> s.withColor(color)));
		if (prestige > 0) result.append(Component.literal(PrestigeNames.display("", prestige)).withStyle(s -> s.withColor(color)));
		return result;
	}

	/**
	 * Returns the original name when the session is absent or unhealthy or the player has no
	 * inhabitant identity; without cycle data, faction is omitted and prestige counts as 0.
	 */
	public static Component display(ServerPlayer player, Component original) {
		ProgressionService.Session session = ProgressionService.session(player.level().getServer());
		if (session == null || !session.healthy) return original;
		var identity = session.inhabitants.get(player.getUUID());
		if (identity == null) return original;
		var faction = session.cycles == null ? null : session.cycles.membership(player.getUUID());
		int prestige = session.cycles == null ? 0 : session.cycles.account(player.getUUID()).prestige();
		return format(original, identity.color(), prestige, faction == null ? null : faction.name(), faction == null ? 0 : faction.color());
	}

	/**
	 * Sends one UPDATE_DISPLAY_NAME packet listing every online player to all of them; nothing is
	 * sent when nobody is online.
	 */
	public static void synchronize(MinecraftServer server) {
		List<ServerPlayer> players = server.getPlayerList().getPlayers();
		if (!players.isEmpty()) server.getPlayerList().broadcastAll(new ClientboundPlayerInfoUpdatePacket(EnumSet.of(ClientboundPlayerInfoUpdatePacket.Action.UPDATE_DISPLAY_NAME), players));
	}
}
