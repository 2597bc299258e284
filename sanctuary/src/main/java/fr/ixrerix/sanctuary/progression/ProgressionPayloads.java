/*
 * Declares the custom network payloads exchanged between client and server, each a record with its
 * own Type id and a StreamCodec. Records without components (SwimmingCapability, InventoryLayout,
 * IntroPreview, IntroFinished) carry no bytes and act as signals through their type alone. The
 * others encode their fields in a fixed order that the decoder reads back in the same order, so
 * adding or reordering a field means changing both lambdas together. The lengths passed to
 * writeUtf and readUtf bound the string size each side accepts.
 */
package fr.ixrerix.sanctuary.progression;

import fr.ixrerix.sanctuary.SanctuaryMod;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class ProgressionPayloads {
	private ProgressionPayloads() {}

	public record SwimmingCapability() implements CustomPacketPayload {
		public static final Type<SwimmingCapability> TYPE = new Type<>(SanctuaryMod.id("swimming_v1"));
		/**
		 * StreamCodec.unit writes no bytes, and every decode returns this one shared instance.
		 */
		public static final StreamCodec<FriendlyByteBuf, SwimmingCapability> CODEC = StreamCodec.unit(new SwimmingCapability());

		@Override
		public Type<SwimmingCapability> type() {
			return TYPE;
		}
	}

	public record InventoryLayout() implements CustomPacketPayload {
		public static final Type<InventoryLayout> TYPE = new Type<>(SanctuaryMod.id("inventory_layout_v1"));
		public static final StreamCodec<FriendlyByteBuf, InventoryLayout> CODEC = StreamCodec.unit(new InventoryLayout());

		@Override
		public Type<InventoryLayout> type() {
			return TYPE;
		}
	}

	public record Hello(String name, List<Integer> colors, String error) implements CustomPacketPayload {
		public static final Type<Hello> TYPE = new Type<>(SanctuaryMod.id("hello_world"));
		/**
		 * Wire layout: name up to 16 characters, a VarInt color count, one 4-byte int per color,
		 * then error up to 128 characters.
		 */
		public static final StreamCodec<FriendlyByteBuf, Hello> CODEC = CustomPacketPayload.codec((payload, b) -> {
			b.writeUtf(payload.name, 16);
			b.writeVarInt(payload.colors.size());
			payload.colors.forEach(b::writeInt);
			b.writeUtf(payload.error, 128);
		}, b -> {
			var name = b.readUtf(16);
			var count = b.readVarInt();
			// The count is checked before the loop, so a bogus count cannot drive a long run of
			// reads; only 1 to 20 colors decode, while the encoder writes whatever size the list
			// has.
			if (count < 1 || count > 20) throw new IllegalArgumentException("Invalid color count");
			var colors = new ArrayList<Integer>();
			for (var i = 0; i < count; i++) colors.add(b.readInt());
			return new Hello(name, colors, b.readUtf(128));
		});

		public Hello {
			// List.copyOf makes the decoded or caller-supplied list immutable and rejects a null
			// list or null entries.
			colors = List.copyOf(colors);
		}

		@Override
		public Type<Hello> type() {
			return TYPE;
		}
	}

	public record Create(String bio, int color) implements CustomPacketPayload {
		public static final Type<Create> TYPE = new Type<>(SanctuaryMod.id("inhabitant_create"));
		/**
		 * bio is capped at 256 characters and color is a plain 4-byte int, so any int value,
		 * negative ones included, round-trips unchanged.
		 */
		public static final StreamCodec<FriendlyByteBuf, Create> CODEC = CustomPacketPayload.codec((payload, b) -> {
			b.writeUtf(payload.bio, 256);
			b.writeInt(payload.color);
		}, b -> new Create(b.readUtf(256), b.readInt()));

		@Override
		public Type<Create> type() {
			return TYPE;
		}
	}

	public record Intro(UUID uuid) implements CustomPacketPayload {
		public static final Type<Intro> TYPE = new Type<>(SanctuaryMod.id("intro_v1"));
		public static final StreamCodec<FriendlyByteBuf, Intro> CODEC = CustomPacketPayload.codec((payload, b) -> b.writeUUID(payload.uuid),
				b -> new Intro(b.readUUID()));

		@Override
		public Type<Intro> type() {
			return TYPE;
		}
	}

	public record IntroPreview() implements CustomPacketPayload {
		public static final Type<IntroPreview> TYPE = new Type<>(SanctuaryMod.id("intro_preview_v1"));
		/**
		 * Typed on RegistryFriendlyByteBuf like Snapshot, Action and Names, whereas the other unit
		 * payloads use FriendlyByteBuf.
		 */
		public static final StreamCodec<RegistryFriendlyByteBuf, IntroPreview> CODEC = StreamCodec.unit(new IntroPreview());

		@Override
		public Type<IntroPreview> type() {
			return TYPE;
		}
	}

	public record IntroFinished() implements CustomPacketPayload {
		public static final Type<IntroFinished> TYPE = new Type<>(SanctuaryMod.id("intro_finished_v1"));
		public static final StreamCodec<FriendlyByteBuf, IntroFinished> CODEC = StreamCodec.unit(new IntroFinished());

		@Override
		public Type<IntroFinished> type() {
			return TYPE;
		}
	}

	public record Snapshot(String identity, String progress, String config, String message, boolean operator) implements CustomPacketPayload {
		public static final Type<Snapshot> TYPE = new Type<>(SanctuaryMod.id("progression_snapshot"));
		/**
		 * progress allows up to 131072 characters, far more than identity and config at 2048 each;
		 * message is capped at 128 and operator goes last as a single boolean.
		 */
		public static final StreamCodec<RegistryFriendlyByteBuf, Snapshot> CODEC = CustomPacketPayload.codec((payload, b) -> {
			b.writeUtf(payload.identity, 2048);
			b.writeUtf(payload.progress, 131072);
			b.writeUtf(payload.config, 2048);
			b.writeUtf(payload.message, 128);
			b.writeBoolean(payload.operator);
		}, b -> new Snapshot(b.readUtf(2048), b.readUtf(131072), b.readUtf(2048), b.readUtf(128), b.readBoolean()));

		@Override
		public Type<Snapshot> type() {
			return TYPE;
		}
	}

	public record Action(String target, int revision) implements CustomPacketPayload {
		public static final Type<Action> TYPE = new Type<>(SanctuaryMod.id("progression_action"));
		/**
		 * target is at most 32 characters; revision is a VarInt, so small non-negative values take
		 * one byte.
		 */
		public static final StreamCodec<RegistryFriendlyByteBuf, Action> CODEC = CustomPacketPayload.codec((payload, b) -> {
			b.writeUtf(payload.target, 32);
			b.writeVarInt(payload.revision);
		}, b -> new Action(b.readUtf(32), b.readVarInt()));

		@Override
		public Type<Action> type() {
			return TYPE;
		}
	}

	public record Names(String json) implements CustomPacketPayload {
		public static final Type<Names> TYPE = new Type<>(SanctuaryMod.id("mob_names"));
		/**
		 * Both directions use MobNamesConfig.MAX_JSON, so changing that constant moves the write
		 * and read limit together.
		 */
		public static final StreamCodec<RegistryFriendlyByteBuf, Names> CODEC = CustomPacketPayload.codec((payload, b) -> b.writeUtf(payload.json,
				MobNamesConfig.MAX_JSON), b -> new Names(b.readUtf(MobNamesConfig.MAX_JSON)));

		@Override
		public Type<Names> type() {
			return TYPE;
		}
	}
}
