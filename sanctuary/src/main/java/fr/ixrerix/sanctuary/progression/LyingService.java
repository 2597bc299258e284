package fr.ixrerix.sanctuary.progression;

import fr.ixrerix.sanctuary.SanctuaryMod;
import fr.ixrerix.sanctuary.cosmetics.CarryService;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentSyncPredicate;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Postures a player can take with the posture key: 0 standing, 1 lying on the belly on the ground,
 * 2 resting on the back (needs the resting aptitude), 3 lying in the air (a dive). The posture is
 * a synced attachment, so every client sees it; it is not saved and ends with the player object.
 */
public final class LyingService {
    public static final AttachmentType<Integer> POSTURE = AttachmentRegistry.create(SanctuaryMod.id("posture"),
            builder -> builder.syncWith(ByteBufCodecs.VAR_INT, AttachmentSyncPredicate.all()));

    /** Client request for a posture, tied to the progression revision the client saw. */
    public record Request(int posture, int revision) implements CustomPacketPayload {
        public static final Type<Request> TYPE = new Type<>(SanctuaryMod.id("posture_request_v1"));
        public static final StreamCodec<FriendlyByteBuf, Request> CODEC = CustomPacketPayload.codec(
                (p, b) -> { b.writeVarInt(p.posture); b.writeVarInt(p.revision); },
                b -> new Request(b.readVarInt(), b.readVarInt()));

        public Request {
            if (posture < 0 || posture > 3) throw new IllegalArgumentException("Invalid posture");
        }

        @Override public Type<Request> type() { return TYPE; }
    }

    private LyingService() {}

    public static void register() {
        PayloadTypeRegistry.serverboundPlay().register(Request.TYPE, Request.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(Request.TYPE, (payload, context) ->
                context.server().execute(() -> request(context.player(), payload)));
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            for (ServerPlayer player : server.getPlayerList().getPlayers()) if (posture(player) != 0) tick(player);
        });
    }

    public static int posture(Player player) {
        return player.getAttachedOrElse(POSTURE, 0);
    }

    public static boolean active(Player player) {
        return posture(player) != 0;
    }

    private static void request(ServerPlayer player, Request request) {
        ProgressRecord progress = ProgressEffects.get(player);
        // Requests made against an older progression view are dropped; posture 3 ends only on
        // landing, like the client's key.
        if (progress == null || progress.revision() != request.revision() || posture(player) == 3) return;
        int desired = request.posture();
        if (desired != 0 && !allowed(player)) return;
        boolean grounded = player.onGround() || player.isInWater();
        // The ground decides between lying (1) and lying in the air (3), whatever the client saw.
        if (desired == 1 && !grounded) desired = 3;
        if (desired == 3 && grounded) desired = 1;
        if (desired == 2 && (!grounded || !progress.resting() && !player.isCreative())) return;
        set(player, desired);
    }

    /** Lying needs a living, awake player who is not riding, carrying, gliding or spectating. */
    private static boolean allowed(ServerPlayer player) {
        return player.isAlive() && !player.isSpectator() && !player.isPassenger() && !player.isSleeping()
                && !player.isFallFlying() && !CarryService.carrying(player);
    }

    private static void tick(ServerPlayer player) {
        if (ProgressEffects.get(player) == null || !allowed(player)) {
            set(player, 0);
            return;
        }
        // A dive that lands keeps the player lying on the ground; any other fall ends standing.
        if (posture(player) == 3 && (player.onGround() || player.isInWater()))
            set(player, DiveService.landed(player) ? 1 : 0);
    }

    private static void set(ServerPlayer player, int posture) {
        if (posture(player) == posture) return;
        if (posture == 0) player.removeAttached(POSTURE);
        else player.setAttached(POSTURE, posture);
        player.refreshDimensions();
    }
}
