/*
 * Holds the client's view of one open metatable workshop: its origin, level and the statue entity
 * ids the server sent. available re-checks on every call that the player is alive, not spectating,
 * within 8 blocks of a member block, and that the table reports state 1. Each leave bumps a
 * session counter, so code that saved session() can tell through available(int) that the workshop
 * it opened has since closed or been replaced.
 */
package fr.ixrerix.sanctuary.client;

import fr.ixrerix.sanctuary.multiblock.Metatable;

import java.util.Set;

import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

public final class MetatableClient {
    private static BlockPos origin;
    private static ClientLevel level;
    private static int session;
    private static Set<String> statues = Set.of();

    public static boolean knows(EntityType<?> type) {
        return available() && statues.contains(BuiltInRegistries.ENTITY_TYPE.getKey(type).toString());
    }

    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(Metatable.Open.TYPE, (payload, context) ->
                context.client().execute(() -> { leave(); origin = payload.origin();
                    level = context.client().level; statues = Set.copyOf(payload.statues());
                    if (available()) context.client().gui.setScreen(PlansScreen.workshop()); else leave(); }));
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> leave());
        ClientConfigurationConnectionEvents.INIT.register((handler, client) -> leave());
    }

    public static boolean available() {
        Minecraft m = Minecraft.getInstance();
        // Squared distance below 64 means the eyes are within 8 blocks of the centre of at least
        // one member block.
        return origin != null && m.level == level && m.player != null
                && m.player.isAlive() && !m.player.isSpectator()
                && Metatable.members(origin).stream().anyMatch(p ->
                m.player.getEyePosition().distanceToSqr(Vec3.atCenterOf(p)) < 64)
                && Metatable.state(level, origin, true) == 1;
    }

    public static int session() { return session; }

    public static boolean available(int expected) { return expected == session && available(); }

    /**
     * Disconnect and configuration also call this, so workshop state from one server never carries
     * over to the next.
     */
    public static void leave() { session++; origin = null; level = null; statues = Set.of(); }

    public static void selected() {
        leave();
        Minecraft.getInstance().gui.setScreen(null);
    }

    public static void needWorkshop() {
        Minecraft m = Minecraft.getInstance();
        if (m.player != null) m.gui.hud.setOverlayMessage(PlanClient.label("workshop_required"), false);
    }

    private MetatableClient() {}
}
