/*
 * Lets a player spend four experience levels, once, to learn zoom, stored in a persistent
 * attachment that is copied on death. The client sends Buy, and the server runs buy and then send
 * on the server thread. send pushes a State packet only when it differs from the last one sent to
 * that player. A ten-tick server check catches changes, and disconnecting clears the record so the
 * next session gets a fresh packet.
 */
package fr.ixrerix.sanctuary.progression;

import com.mojang.serialization.Codec;

import fr.ixrerix.sanctuary.SanctuaryMod;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

/** Lets a player spend experience levels to learn zoom, and syncs the learned state to the client. */
public final class ZoomService {
    public static final int COST = 4;
    public static final AttachmentType<Boolean> LEARNED = AttachmentRegistry.create(
            SanctuaryMod.id("zoom_learned"),
            builder -> builder.persistent(Codec.BOOL).copyOnDeath());

    /**
     * Carries the player's entity id and learned flag, encoded as a varint and a boolean.
     */
    public record State(int entity, boolean learned) implements CustomPacketPayload {
        public static final Type<State> TYPE = new Type<>(SanctuaryMod.id("zoom_state_v1"));
        public static final StreamCodec<RegistryFriendlyByteBuf, State> CODEC = StreamCodec.of(
                (RegistryFriendlyByteBuf b, State p) -> { b.writeVarInt(p.entity); b.writeBoolean(p.learned); },
                b -> new State(b.readVarInt(), b.readBoolean()));
        @Override public Type<State> type() { return TYPE; }
    }
    /**
     * Carries no data, so its codec always decodes to the same instance.
     */
    public record Buy() implements CustomPacketPayload {
        public static final Type<Buy> TYPE = new Type<>(SanctuaryMod.id("zoom_buy_v1"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Buy> CODEC = StreamCodec.unit(new Buy());
        @Override public Type<Buy> type() { return TYPE; }
    }

    /**
     * Returns false with nothing changed when there is no session, the session is unhealthy, or
     * ProgressEffects has nothing for the player. It also returns false for a dead player, a
     * spectator, a player who has already learned zoom, or one below four levels. A player at
     * level 6 ends at level 2.
     */
    public static boolean buy(ServerPlayer p) {
        var session = ProgressionService.session(p.level().getServer());
        if (session == null || !session.healthy || ProgressEffects.get(p) == null
                || !p.isAlive() || p.isSpectator() || p.getAttachedOrElse(LEARNED, false)
                || p.experienceLevel < COST) return false;
        p.giveExperienceLevels(-COST);
        p.setAttached(LEARNED, true);
        ProgressionService.send(p, "");
        send(p);
        return true;
    }

    /**
     * The weak keys do not keep disconnected player objects alive, and the disconnect handler also
     * removes them.
     */
    private static final java.util.Map<ServerPlayer, State> SENT = new java.util.WeakHashMap<>();
    private static void send(ServerPlayer p) {
        if (!ServerPlayNetworking.canSend(p, State.TYPE)) return; // client cannot receive the state
        State state = new State(p.getId(), p.getAttachedOrElse(LEARNED, false));
        // put returns the previous state, so equal states are skipped. The first call finds null
        // and always sends.
        if (!state.equals(SENT.put(p, state))) ServerPlayNetworking.send(p, state);
    }

    public static void register() {
        PayloadTypeRegistry.serverboundPlay().register(Buy.TYPE, Buy.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(State.TYPE, State.CODEC);
        // The handler moves to the server thread. send runs whether or not buy succeeds, but it
        // only sends a packet if the state changed.
        ServerPlayNetworking.registerGlobalReceiver(Buy.TYPE, (Buy p, ServerPlayNetworking.Context c) ->
                c.server().execute(() -> { buy(c.player()); send(c.player()); }));
        // Every ten ticks, resend the state to players whose state changed.
        ServerTickEvents.END_SERVER_TICK.register(s -> { if (s.getTickCount() % 10 == 0)
                for (ServerPlayer p : s.getPlayerList().getPlayers()) send(p); });
        // Clears the record, so a reconnecting player gets the state again.
        ServerPlayConnectionEvents.DISCONNECT.register((h, s) -> SENT.remove(h.player));
    }
}
