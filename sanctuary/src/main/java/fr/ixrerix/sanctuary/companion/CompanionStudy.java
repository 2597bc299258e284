/*
 * Sells a one-time familiar study for four experience levels and records the purchase as a small
 * JSON receipt attached to the player. The receipt persists and is copied on death. learned treats
 * a missing receipt as not learned and throws on any receipt that fails validation. buy relies on
 * this and refuses both when a valid receipt exists and when the stored one is unreadable, so a
 * bad receipt is never overwritten. Capability is an empty network payload whose only content is
 * its type id.
 */
package fr.ixrerix.sanctuary.companion;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;

import fr.ixrerix.sanctuary.SanctuaryMod;
import fr.ixrerix.sanctuary.progression.AtomicJson;
import fr.ixrerix.sanctuary.progression.ProgressionService;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public final class CompanionStudy {
	public static final int COST = 4;
	public static final AttachmentType<String> RECEIPT = AttachmentRegistry.create(SanctuaryMod.id("companion_study"), b -> b.persistent(Codec.STRING).copyOnDeath());

	private CompanionStudy() {}

	public static boolean learned(String raw) {
		if (raw == null) return false;
		// Rejects receipts over 256 characters before parsing.
		if (raw.length() > 256) throw new IllegalArgumentException("Oversized familiar study receipt");
		JsonElement tree = AtomicJson.parse(raw);
		AtomicJson.fields(tree, "schema", "paid", "at");
		JsonObject object = tree.getAsJsonObject();
		for (String field : new String[] {"schema", "paid", "at"}) {
			JsonElement value = object.get(field);
			// Each of the three fields must be a JSON number; strings or objects are rejected.
			if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) throw new IllegalArgumentException("Invalid study receipt");
		}
		// The exact conversions throw on fractions or out-of-range values, so 1.5 or a huge schema
		// fails. Schema must be 1, paid must equal COST, and at must be at least 1.
		if (object.get("schema").getAsBigDecimal().intValueExact() != 1 || object.get("paid").getAsBigDecimal().intValueExact() != COST
				|| object.get("at").getAsBigDecimal().longValueExact() < 1L) throw new IllegalArgumentException("Invalid study receipt");
		return true;
	}

	public static boolean buy(ServerPlayer p) {
		if (!CompanionService.available(p) || p.experienceLevel < COST) return false;
		try {
			// A malformed receipt throws and lands in the catch, so it blocks the purchase as an
			// existing receipt does.
			if (learned(p.getAttached(RECEIPT))) return false;
		} catch (RuntimeException invalid) {
			return false;
		}
		// For example, a player at level 10 drops to level 6 before the receipt is written.
		p.giveExperienceLevels(-COST);
		// Writes the same shape that learned accepts, with at taken from CompanionService.now().
		p.setAttached(RECEIPT, "{\"schema\":1,\"paid\":" + COST + ",\"at\":" + CompanionService.now() + "}");
		ProgressionService.send(p, "");
		return true;
	}

	public record Capability() implements CustomPacketPayload {
		public static final Type<Capability> TYPE = new Type<>(SanctuaryMod.id("familiar_interactions_v1"));
		/**
		 * A unit codec writes no bytes and always decodes to a fresh empty Capability.
		 */
		public static final StreamCodec<FriendlyByteBuf, Capability> CODEC = StreamCodec.unit(new Capability());

		@Override public Type<Capability> type() {return TYPE;}
	}
}
