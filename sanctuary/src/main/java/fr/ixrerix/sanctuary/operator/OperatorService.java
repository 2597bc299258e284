/*
 * Keeps clients in step with each player's operator status. On every server tick, each online
 * player's permission is recomputed. Progression and recipes are resent when the permission
 * differs from the value stored in SENT. SENT holds the last value sent to each player and is
 * cleared for a player on disconnect.
 */
package fr.ixrerix.sanctuary.operator;

import fr.ixrerix.sanctuary.progression.ProgressEffects;
import fr.ixrerix.sanctuary.progression.ProgressionService;
import fr.ixrerix.sanctuary.recipes.RecipeService;

import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;

public final class OperatorService {
    /**
     * Weak keys mean a player object that is no longer referenced elsewhere does not keep its
     * entry alive.
     */
    private static final Map<ServerPlayer, Boolean> SENT = new WeakHashMap<>();

    private OperatorService() {}

    /**
     * In singleplayer the world must have commands enabled. In every case the player needs the
     * gamemaster permission.
     */
    public static boolean allowed(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        return (!server.isSingleplayer() || server.getWorldData().isAllowCommands())
                && player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
    }

    /** Players go through {@link #allowed}; other sources need the gamemaster permission. */
    public static boolean canCommand(CommandSourceStack source) {
        return source.getEntity() instanceof ServerPlayer player
                ? allowed(player) : source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
    }

    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(server ->
                server.getPlayerList().getPlayers().forEach(OperatorService::synchronize));
        // Forgetting the player on disconnect makes the first sync after a reconnect resend
        // everything.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> SENT.remove(handler.player));
    }

    public static void synchronize(ServerPlayer player) {
        // Players without progress effects are skipped.
        if (ProgressEffects.get(player) == null) return;
        boolean allowed = allowed(player);
        // put returns the previous value, which is null on a player's first sync.
        // Boolean.valueOf(..).equals(null) is false, so the first sync always sends.
        if (!Boolean.valueOf(allowed).equals(SENT.put(player, allowed))) {
            // The permission changed since the last sync: resend progression and recipes.
            ProgressionService.send(player, "");
            RecipeService.refresh(player);
        }
    }
}
