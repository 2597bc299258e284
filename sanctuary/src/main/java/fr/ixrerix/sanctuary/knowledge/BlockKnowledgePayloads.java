/*
 * Defines the two Blocodex packets: a client request carrying only an id, and a snapshot fragment,
 * of which the server sends one or more per request. The fragment constructor checks that its
 * header and entry count agree with FRAGMENT_SIZE and MAX_ENTRIES, so inconsistent fragments are
 * refused both when built and when decoded. write and read must keep the same field order.
 */
package fr.ixrerix.sanctuary.knowledge;

import fr.ixrerix.sanctuary.SanctuaryMod;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Payloads for fragmented Blocodex snapshots. */
public final class BlockKnowledgePayloads {
	/**
	 * Entries per fragment; every part except the last is full.
	 */
	public static final int FRAGMENT_SIZE = 128;
	/**
	 * Largest total a snapshot may declare; 32,768 entries means at most 256 fragments.
	 */
	public static final int MAX_ENTRIES = 32_768;
	public static final int MAX_ID_LENGTH = 256;

	private BlockKnowledgePayloads() {
	}

	/** Client request for a snapshot; its id is echoed back in every fragment. */
	public record Request(int requestId) implements CustomPacketPayload {
		public static final CustomPacketPayload.Type<Request> TYPE =
				new CustomPacketPayload.Type<>(SanctuaryMod.id("blocodex_request"));
		public static final StreamCodec<RegistryFriendlyByteBuf, Request> CODEC =
				CustomPacketPayload.codec((request, buffer) -> buffer.writeVarInt(request.requestId()),
						buffer -> new Request(buffer.readVarInt()));

		@Override
		public CustomPacketPayload.Type<Request> type() {
			return TYPE;
		}
	}

	/** One chunk of the snapshot. Every entry carries an exact namespaced identifier. */
	public record SnapshotPart(
			int requestId,
			int partIndex,
			int partCount,
			int totalEntries,
			boolean healthy,
			List<BlockKnowledge> entries
	) implements CustomPacketPayload {
		public static final CustomPacketPayload.Type<SnapshotPart> TYPE =
				new CustomPacketPayload.Type<>(SanctuaryMod.id("blocodex_snapshot"));
		public static final StreamCodec<RegistryFriendlyByteBuf, SnapshotPart> CODEC =
				CustomPacketPayload.codec(SnapshotPart::write, SnapshotPart::read);

		public SnapshotPart {
			// Copying first means the later checks see a list the caller can no longer change.
			entries = List.copyOf(entries);
			// Example: a total of 300 needs partCount 3, and part 2 must hold 300 - 256 = 44
			// entries; an unhealthy fragment must declare zero entries.
			if (totalEntries < 0 || totalEntries > MAX_ENTRIES
					|| partCount != Math.max(1, (totalEntries + FRAGMENT_SIZE - 1) / FRAGMENT_SIZE)
					|| partIndex < 0 || partIndex >= partCount
					|| entries.size() != Math.min(FRAGMENT_SIZE,
					totalEntries - partIndex * FRAGMENT_SIZE)
					|| (!healthy && totalEntries != 0)) {
				throw new IllegalArgumentException("Invalid Blocodex snapshot fragment");
			}
			for (BlockKnowledge entry : entries) {
				validateEntry(entry);
			}
		}

		@Override
		public CustomPacketPayload.Type<SnapshotPart> type() {
			return TYPE;
		}

		private void write(RegistryFriendlyByteBuf buffer) {
			buffer.writeVarInt(this.requestId);
			buffer.writeVarInt(this.partIndex);
			buffer.writeVarInt(this.partCount);
			buffer.writeVarInt(this.totalEntries);
			buffer.writeBoolean(this.healthy);
			// The count precedes the entries so read can bound it before allocating.
			buffer.writeVarInt(this.entries.size());
			for (BlockKnowledge entry : this.entries) {
				buffer.writeUtf(entry.blockId(), MAX_ID_LENGTH);
				buffer.writeBoolean(entry.seen());
				buffer.writeBoolean(entry.possessed());
				buffer.writeVarLong(entry.mined());
				buffer.writeVarLong(entry.dropped());
				buffer.writeVarLong(entry.placed());
				buffer.writeVarInt(entry.carried());
			}
		}

		private static SnapshotPart read(RegistryFriendlyByteBuf buffer) {
			int request = buffer.readVarInt();
			int index = buffer.readVarInt();
			int parts = buffer.readVarInt();
			int total = buffer.readVarInt();
			boolean healthy = buffer.readBoolean();
			int size = buffer.readVarInt();
			// Checked before building the list, so a forged count cannot force a large allocation.
			if (size < 0 || size > FRAGMENT_SIZE) {
				throw new IllegalArgumentException("Oversized Blocodex fragment");
			}
			List<BlockKnowledge> entries = new ArrayList<>(size);
			for (int i = 0; i < size; i++) {
				// Java evaluates these arguments left to right, matching the write order: id,
				// seen, possessed, mined, dropped, placed, carried.
				entries.add(new BlockKnowledge(buffer.readUtf(MAX_ID_LENGTH), buffer.readBoolean(),
						buffer.readBoolean(), buffer.readVarLong(), buffer.readVarLong(),
						buffer.readVarLong(), buffer.readVarInt()));
			}
			// The constructor re-checks the header fields, which read itself does not bound.
			return new SnapshotPart(request, index, parts, total, healthy, entries);
		}
	}

	public static void validateEntry(BlockKnowledge entry) {
		// Rejects ids longer than the wire limit or not parseable as an Identifier, and negative
		// counters, by throwing IllegalArgumentException, which respond catches and turns into an
		// unhealthy reply.
		if (entry.blockId().length() > MAX_ID_LENGTH
				|| Identifier.tryParse(entry.blockId()) == null
				|| entry.mined() < 0L || entry.dropped() < 0L || entry.placed() < 0L
				|| entry.carried() < 0) {
			throw new IllegalArgumentException("Invalid Blocodex entry");
		}
	}
}
