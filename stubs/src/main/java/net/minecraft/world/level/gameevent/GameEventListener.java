// Stand-in for Minecraft's GameEventListener: only what Sanctuary calls.
package net.minecraft.world.level.gameevent;

public interface GameEventListener {
    enum DeliveryMode { UNSPECIFIED, BY_DISTANCE }

    PositionSource getListenerSource();
    int getListenerRadius();
    boolean handleGameEvent(net.minecraft.server.level.ServerLevel level, net.minecraft.core.Holder<GameEvent> event, GameEvent.Context context, net.minecraft.world.phys.Vec3 source);
    default DeliveryMode getDeliveryMode() { return DeliveryMode.UNSPECIFIED; }
}
