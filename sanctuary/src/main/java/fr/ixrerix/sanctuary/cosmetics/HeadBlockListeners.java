/*
 * Keeps, per session, one game event listener registered in the chunk section that contains the
 * session position. The listener wraps the block's own listener so events are delivered only while
 * the session is valid and inside its scope. update does nothing while the entity and position are
 * unchanged; otherwise it unregisters the old listener and registers a new one. remove unregisters
 * the listener.
 */
package fr.ixrerix.sanctuary.cosmetics;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.gameevent.GameEventListener;
import net.minecraft.world.level.gameevent.GameEventListenerRegistry;
import net.minecraft.world.level.gameevent.PositionSource;
import net.minecraft.world.phys.Vec3;

/** Registers the game event listener of a worn block in the chunk section at the session's position. */
final class HeadBlockListeners {
    /**
     * Remembers which registry got the listener, so it can be unregistered even after the session
     * has moved.
     */
    private record Bound(GameEventListenerRegistry registry, GameEventListener listener,
                         BlockPos pos, Object entity) {}
    /**
     * Keyed by session identity, not equals, so distinct sessions never share a binding.
     */
    private static final Map<HeadBlockService.Session, Bound> BOUND = new IdentityHashMap<>();

    static void remove(HeadBlockService.Session s) {
        Bound old = BOUND.remove(s);
        if (old != null) old.registry.unregister(old.listener);
    }

    static void update(HeadBlockService.Session s) {
        Bound old = BOUND.get(s);
        // The entity is compared by reference, so a replaced entity at the same position is
        // rebound.
        if (old != null && old.entity == s.entity && old.pos.equals(s.pos())) return;
        remove(s);
        // Without an entity, an EntityBlock or a loaded chunk, the session ends up with no
        // listener, because the old one was already removed.
        if (s.entity == null || !(s.state.getBlock() instanceof EntityBlock block) || !s.level().hasChunkAt(s.pos()))
            return;
        GameEventListener listener = block.getListener(s.level(), s.entity);
        if (listener == null) return;
        GameEventListener wrapped = new GameEventListener() {
            public PositionSource getListenerSource() { return listener.getListenerSource(); }
            public int getListenerRadius() { return listener.getListenerRadius(); }
            public DeliveryMode getDeliveryMode() { return listener.getDeliveryMode(); }
            public boolean handleGameEvent(ServerLevel level, Holder<GameEvent> event,
                                           GameEvent.Context context, Vec3 source) {
                // Deliver the event inside the session's scope while it is still valid.
                return s.valid(s.wearer) && HeadBlockService.scoped(s,
                        () -> listener.handleGameEvent(level, event, context, source));
            }
        };
        // The section index is the block y shifted right by 4, so y 70 gives 4 and y -1 gives -1.
        GameEventListenerRegistry registry = s.level().getChunkAt(s.pos())
                .getListenerRegistry(SectionPos.blockToSectionCoord(s.pos().getY()));
        registry.register(wrapped);
        BOUND.put(s, new Bound(registry, wrapped, s.pos(), s.entity));
    }
}
