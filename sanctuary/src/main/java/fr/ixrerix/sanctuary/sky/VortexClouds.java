/*
 * Sends each joining client, if it can receive the payload, one Settings packet per server level
 * whose chunk generator is an ExpansionChunkGenerator, giving that dimension's vortex centre and
 * diameter. settings() takes the centre and diameter from the first island marked as origin. With
 * no such island it falls back to 0,0 and the generator's initial diameter. register() must run at
 * startup so the payload type is registered before the join hook sends it.
 */
package fr.ixrerix.sanctuary.sky;

import fr.ixrerix.sanctuary.SanctuaryMod;
import fr.ixrerix.sanctuary.expansion.ExpansionChunkGenerator;
import fr.ixrerix.sanctuary.expansion.ExpansionIsland;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;

public final class VortexClouds {
	public static final int HEIGHT = 0;
	public static final int ROTATION_TICKS = 24_000;

	private VortexClouds() {
	}

	/**
	 * The compact constructor runs on decode as well, so a packet with a bad diameter fails while
	 * it is read rather than reaching the client.
	 */
	public record Settings(Identifier dimension, int centerX, int centerZ, int islandDiameter)
			implements CustomPacketPayload {
		public static final Type<Settings> TYPE = new Type<>(SanctuaryMod.id("vortex_clouds"));
		public static final StreamCodec<RegistryFriendlyByteBuf, Settings> CODEC = CustomPacketPayload.codec(
				(p, b) -> {
					b.writeIdentifier(p.dimension);
					b.writeInt(p.centerX);
					b.writeInt(p.centerZ);
					// The coordinates go out as fixed ints and the diameter as a varint; the
					// decoder below reads them back in this same order.
					b.writeVarInt(p.islandDiameter);
				},
				b -> new Settings(b.readIdentifier(), b.readInt(), b.readInt(), b.readVarInt()));

		public Settings {
			// The accepted range is 64 to 1024 inclusive: 1024 passes and 1025 throws, whether the
			// Settings is built by settings() on the server or decoded on the client.
			if (islandDiameter < 64 || islandDiameter > 1024) {
				throw new IllegalArgumentException("Invalid vortex diameter");
			}
		}

		@Override
		public Type<Settings> type() {
			return TYPE;
		}
	}

	public static Settings settings(ServerLevel level) {
		if (!(level.getChunkSource().getGenerator() instanceof ExpansionChunkGenerator generator)) {
			// Null marks a level that is not an expansion world; the join loop skips it.
			return null;
		}
		// Only the first origin island in stream order counts; with none, the centre becomes 0,0
		// and the diameter the generator's initial one.
		ExpansionIsland root = generator.source().islands().stream()
				.filter(ExpansionIsland::origin)
				.findFirst()
				.orElse(null);
		return new Settings(level.dimension().identifier(), root == null ? 0 : root.centerX(),
				root == null ? 0 : root.centerZ(),
				root == null ? generator.initialDiameter() : root.diameter());
	}

	public static void register() {
		PayloadTypeRegistry.clientboundPlay().register(Settings.TYPE, Settings.CODEC);
		ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
			// Clients without this channel get nothing, rather than packets they cannot decode.
			if (!ServerPlayNetworking.canSend(handler.player, Settings.TYPE)) {
				return;
			}
			for (ServerLevel level : server.getAllLevels()) {
				Settings settings = settings(level);
				if (settings != null) {
					sender.sendPacket(settings);
				}
			}
		});
	}
}
