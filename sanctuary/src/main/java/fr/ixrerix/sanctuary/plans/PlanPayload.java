/*
 * Network payload carrying one slice of a build plan's cells with the plan's id, origin, size,
 * total and the slice's offset within the whole. The codec writes the header fields as var-ints,
 * then each cell as three single-byte local coordinates followed by a block-state id. Reading
 * refuses empty or oversized slices and unknown state ids by throwing IllegalArgumentException.
 */
package fr.ixrerix.sanctuary.plans;

import fr.ixrerix.sanctuary.SanctuaryMod;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.level.block.Block;

public record PlanPayload(
    UUID id,
    BlockPos origin,
    int width,
    int height,
    int depth,
    int total,
    int offset,
    List<BuildPlan.Cell> cells)
    implements CustomPacketPayload {
  /**
   * Most cells one payload may carry; read refuses a count of 0 or above this.
   */
  public static final int CHUNK = 1024;
  public static final Type<PlanPayload> TYPE =
      new Type<>(SanctuaryMod.id("plan_paste"));
  public static final StreamCodec<RegistryFriendlyByteBuf, PlanPayload> CODEC =
      CustomPacketPayload.codec(PlanPayload::write, PlanPayload::read);

  /**
   * Keeps an immutable origin and an unmodifiable copy of the cells, so later changes to the
   * caller's objects do not alter the payload.
   */
  public PlanPayload {
    origin = origin.immutable();
    cells = List.copyOf(cells);
  }

  @Override
  public Type<PlanPayload> type() { return TYPE; }

  private static void write(PlanPayload payload, RegistryFriendlyByteBuf buffer) {
    buffer.writeUUID(payload.id);
    buffer.writeBlockPos(payload.origin);
    buffer.writeVarInt(payload.width);
    buffer.writeVarInt(payload.height);
    buffer.writeVarInt(payload.depth);
    buffer.writeVarInt(payload.total);
    buffer.writeVarInt(payload.offset);
    buffer.writeVarInt(payload.cells.size());
    for (BuildPlan.Cell cell : payload.cells) {
      // Only the low 8 bits of each coordinate are written and read treats them as unsigned, so
      // coordinates round-trip only within 0 to 255.
      buffer.writeByte(cell.pos().getX());
      buffer.writeByte(cell.pos().getY());
      buffer.writeByte(cell.pos().getZ());
      // States travel as block-state registry ids, so both sides must share the same registry.
      buffer.writeVarInt(Block.getId(cell.state()));
    }
  }

  private static PlanPayload read(RegistryFriendlyByteBuf buffer) {
    UUID id = buffer.readUUID();
    BlockPos origin = buffer.readBlockPos();
    int width = buffer.readVarInt(), height = buffer.readVarInt(),
        depth = buffer.readVarInt(), total = buffer.readVarInt(), offset = buffer.readVarInt();
    int size = buffer.readVarInt();
    // The count is checked before the list is allocated, so a bad length cannot size it.
    if (size < 1 || size > CHUNK) throw new IllegalArgumentException("plan_packet_size");
    ArrayList<BuildPlan.Cell> cells = new ArrayList<>(size);
    for (int i = 0; i < size; i++) {
      BlockPos local = new BlockPos(
          buffer.readUnsignedByte(), buffer.readUnsignedByte(), buffer.readUnsignedByte());
      int state = buffer.readVarInt();
      // Ids outside the registry are refused before stateById is called.
      if (state < 0 || state >= Block.BLOCK_STATE_REGISTRY.size()) {
        throw new IllegalArgumentException("plan_block_state");
      }
      cells.add(new BuildPlan.Cell(local, Block.stateById(state)));
    }
    return new PlanPayload(id, origin, width, height, depth, total, offset, cells);
  }
}
