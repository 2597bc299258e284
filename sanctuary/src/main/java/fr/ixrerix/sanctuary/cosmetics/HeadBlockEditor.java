/*
 * Lets an operator open the vanilla editor screen of a technical block held in a head block
 * session. open sends the block's position, state and saved data to the client and records a lease
 * that lasts 6000 game ticks for that player and position. packet wraps an incoming edit: edits at
 * the leased position run inside the session scope or are dropped once the lease or permissions
 * lapse, while other edits run unchanged. Leases are cleared on disconnect and when their server
 * stops.
 */
package fr.ixrerix.sanctuary.cosmetics;

import fr.ixrerix.sanctuary.SanctuaryMod;
import fr.ixrerix.sanctuary.operator.OperatorService;

import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.CommandBlockEntity;
import net.minecraft.world.level.block.entity.JigsawBlockEntity;
import net.minecraft.world.level.block.entity.StructureBlockEntity;
import net.minecraft.world.level.block.entity.TestBlockEntity;
import net.minecraft.world.level.block.entity.TestInstanceBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Opens the vanilla editors of worn technical blocks for operators, under a timed lease. */
public final class HeadBlockEditor {
    /**
     * The state travels as its numeric block-state id, so both sides must share the same id table.
     */
    public record Open(BlockPos pos, BlockState state, CompoundTag data) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Open> TYPE =
                new CustomPacketPayload.Type<>(SanctuaryMod.id("head_block_editor"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Open> CODEC = StreamCodec.of(
                (buf, open) -> { buf.writeBlockPos(open.pos); buf.writeVarInt(Block.getId(open.state)); buf.writeNbt(open.data); },
                buf -> new Open(buf.readBlockPos(), Block.stateById(buf.readVarInt()), buf.readNbt()));
        public Type<Open> type() { return TYPE; }
    }

    /**
     * until is an absolute game time. Edits arriving after it are dropped.
     */
    private record Lease(HeadBlockService.Session session, BlockPos pos, long until) {}
    private static final Map<ServerPlayer, Lease> EDITORS = new WeakHashMap<>();
    private HeadBlockEditor() {}

    /**
     * Only these block entity classes open an editor.
     */
    public static boolean technical(BlockEntity e) {
        return e instanceof CommandBlockEntity || e instanceof StructureBlockEntity
                || e instanceof JigsawBlockEntity || e instanceof TestBlockEntity
                || e instanceof TestInstanceBlockEntity;
    }

    /**
     * Returns true once the lease is recorded, even when the client cannot receive the payload. A
     * new lease replaces the player's previous one.
     */
    public static boolean open(ServerPlayer actor, HeadBlockService.Session s) {
        if (!technical(s.entity) || !s.valid(actor) || !actor.canUseGameMasterBlocks()
                || !OperatorService.allowed(actor)) return false;
        // 6000 ticks is five minutes at the normal 20 ticks per second.
        EDITORS.put(actor, new Lease(s, s.pos(), s.level().getGameTime() + 6000L));
        if (ServerPlayNetworking.canSend(actor, Open.TYPE))
            ServerPlayNetworking.send(actor, new Open(s.pos(), s.state, s.entity.saveWithoutMetadata(s.level().registryAccess())));
        return true;
    }

    /** Runs an edit packet inside the leased session; stale or unauthorized edits at a leased position are dropped. */
    public static void packet(ServerPlayer p, BlockPos pos, Runnable nativeAction) {
        // Calls made off the server thread run the action directly, without any lease lookup.
        if (!p.level().getServer().isSameThread()) { nativeAction.run(); return; }
        Lease lease = EDITORS.get(p);
        // No lease, or a different position, means the edit is not for a worn block and keeps
        // vanilla handling.
        if (lease == null || !lease.pos.equals(pos)) { nativeAction.run(); return; }
        HeadBlockService.Session s = lease.session;
        // At a leased position, any stale or unauthorized condition drops the edit without running
        // it.
        if (!s.valid(p) || !s.pos().equals(pos) || s.level().getGameTime() > lease.until
                || !p.canUseGameMasterBlocks() || !OperatorService.allowed(p)) return;
        HeadBlockService.scoped(s, () -> { nativeAction.run(); return null; });
        // flushItem is called only after the scope has closed.
        s.flushItem();
    }

    public static void register() {
        // Must run before open sends a payload, or the Open type would have no codec.
        PayloadTypeRegistry.clientboundPlay().register(Open.TYPE, Open.CODEC);
        ServerPlayConnectionEvents.DISCONNECT.register((h, s) -> EDITORS.remove(h.player));
        // Drops only the leases of players that belong to the stopped server.
        ServerLifecycleEvents.SERVER_STOPPED.register(server ->
                EDITORS.entrySet().removeIf(e -> e.getKey().level().getServer() == server));
    }
}
