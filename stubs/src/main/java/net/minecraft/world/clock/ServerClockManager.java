// Stand-in for Minecraft's ServerClockManager: only what Sanctuary calls.
package net.minecraft.world.clock;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.network.protocol.game.ClientboundSetTimePacket;

public class ServerClockManager {
    private final Map<Holder<WorldClock>, Long> ticks = new HashMap<>();
    private final Map<Holder<WorldClock>, Float> rates = new HashMap<>();

    public void setTotalTicks(Holder<WorldClock> clock, long totalTicks) { ticks.put(clock, totalTicks); }

    public void setRate(Holder<WorldClock> clock, float rate) { rates.put(clock, rate); }

    /**
     * Ignores the stored ticks and rates, unlike Minecraft.
     */
    public PackedClockStates packState() { return new PackedClockStates(); }

    public ClientboundSetTimePacket createFullSyncPacket() { return new ClientboundSetTimePacket(); }

    private net.minecraft.server.MinecraftServer server;
}
