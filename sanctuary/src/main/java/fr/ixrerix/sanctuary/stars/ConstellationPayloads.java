/*
 * Defines the three packets of the constellation exchange: a client Request to add or undo a link,
 * server Snapshots carrying active edges in batches, and a Reply with a short status and an anchor
 * star. Each Ref travels as a long seed followed by one byte of index. Decoding rebuilds Refs and
 * Edges through their record constructors, so out-of-range or malformed values fail while the
 * packet is read.
 */
package fr.ixrerix.sanctuary.stars;

import fr.ixrerix.sanctuary.SanctuaryMod;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class ConstellationPayloads {
	private static void ref(RegistryFriendlyByteBuf b, ConstellationLedger.Ref r) {
		b.writeLong(r.seed());
		// writeByte keeps the low 8 bits, and the reader takes an unsigned byte; Ref's constructor
		// then rejects anything outside 0 to 4.
		b.writeByte(r.index());
	}

	private static ConstellationLedger.Ref ref(RegistryFriendlyByteBuf b) {
		return new ConstellationLedger.Ref(b.readLong(), b.readUnsignedByte());
	}

	public record Request(boolean undo, ConstellationLedger.Ref root, ConstellationLedger.Ref from,
			ConstellationLedger.Ref to, int revision) implements CustomPacketPayload {
		public static final Type<Request> TYPE = new Type<>(SanctuaryMod.id("constellation_action_v1"));
		public static final StreamCodec<RegistryFriendlyByteBuf, Request> CODEC = StreamCodec.of(
				(b, p) -> {
					b.writeBoolean(p.undo);
					ref(b, p.root);
					ref(b, p.from);
					ref(b, p.to);
					// from and to are sent even for an undo, which uses only root and revision.
					b.writeVarInt(p.revision);
				},
				b -> new Request(b.readBoolean(), ref(b), ref(b), ref(b), b.readVarInt()));

		@Override
		public Type<Request> type() {
			return TYPE;
		}
	}

	/**
	 * reset is true only on the first batch of a full send, marking where a new set of edges
	 * begins.
	 */
	public record Snapshot(boolean reset, int revision, List<ConstellationLedger.Edge> edges)
			implements CustomPacketPayload {
		/**
		 * Caps edges per packet both when a Snapshot is built and when one is decoded.
		 */
		public static final int BATCH = 128;
		public static final Type<Snapshot> TYPE = new Type<>(SanctuaryMod.id("constellation_state_v1"));
		public static final StreamCodec<RegistryFriendlyByteBuf, Snapshot> CODEC = StreamCodec.of(
				(b, p) -> {
					b.writeBoolean(p.reset);
					b.writeVarInt(p.revision);
					b.writeVarInt(p.edges.size());
					for (ConstellationLedger.Edge e : p.edges) {
						b.writeUUID(e.id());
						b.writeUUID(e.actor());
						ref(b, e.root());
						ref(b, e.from());
						ref(b, e.to());
					}
				},
				b -> {
					boolean reset = b.readBoolean();
					int revision = b.readVarInt();
					int count = b.readVarInt();
					// The count is checked before the loop, so a huge varint cannot drive the
					// reads.
					if (count < 0 || count > BATCH) {
						throw new IllegalArgumentException("Constellation packet size");
					}
					ArrayList<ConstellationLedger.Edge> edges = new ArrayList<>();
					for (int i = 0; i < count; i++) {
						// Each edge goes through Edge's constructor, so a zero-length link aborts
						// the decode.
						edges.add(new ConstellationLedger.Edge(b.readUUID(), b.readUUID(), ref(b),
								ref(b), ref(b)));
					}
					return new Snapshot(reset, revision, edges);
				});

		public Snapshot {
			// The list is copied first, so the bounds are checked against the stored list.
			edges = List.copyOf(edges);
			if (edges.size() > BATCH || revision < 0) {
				throw new IllegalArgumentException("Constellation packet bounds");
			}
		}

		@Override
		public Type<Snapshot> type() {
			return TYPE;
		}
	}

	public record Reply(ConstellationLedger.Ref root, ConstellationLedger.Ref anchor, String message)
			implements CustomPacketPayload {
		public static final Type<Reply> TYPE = new Type<>(SanctuaryMod.id("constellation_reply_v1"));
		public static final StreamCodec<RegistryFriendlyByteBuf, Reply> CODEC = StreamCodec.of(
				(b, p) -> {
					ref(b, p.root);
					ref(b, p.anchor);
					// The message is limited to 32 characters on both sides; every status string
					// ConstellationService produces fits.
					b.writeUtf(p.message, 32);
				},
				b -> new Reply(ref(b), ref(b), b.readUtf(32)));

		@Override
		public Type<Reply> type() {
			return TYPE;
		}
	}
}
