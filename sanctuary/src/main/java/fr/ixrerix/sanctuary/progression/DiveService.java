package fr.ixrerix.sanctuary.progression;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;

/**
 * Remembers sprint jumps: a player who sprint-jumps and then lies down in the air dives, and a
 * dive lands lying on the ground instead of standing up.
 */
public final class DiveService {
    private static final Map<ServerPlayer, Boolean> SPRINT_JUMPS = new WeakHashMap<>();

    private DiveService() {}

    /** Called as a server player leaves the ground, before the jump velocity is applied. */
    public static void jumped(ServerPlayer player) {
        if (player.isSprinting() && ProgressEffects.get(player) != null) SPRINT_JUMPS.put(player, true);
        else SPRINT_JUMPS.remove(player);
    }

    /** True when the landing ends a sprint jump; the memory is spent either way. */
    public static boolean landed(ServerPlayer player) {
        return SPRINT_JUMPS.remove(player) != null;
    }
}
