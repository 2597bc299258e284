/*
 * Tracks which head-block sessions emit redstone power and where, and reports full strength 15 at
 * those positions. update and remove keep SOURCES (session to place) and CELLS (level to position
 * to sessions) in step, and queue affected places in PENDING. flush then sends neighbor updates,
 * but not while a head-block session is current or a flush is already running. clear drops all
 * state for a stopped server without sending updates.
 */
package fr.ixrerix.sanctuary.cosmetics;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.SignalGetter;
import net.minecraft.world.level.block.Blocks;

public final class HeadRedstoneService {
    private record Source(ServerLevel level, BlockPos pos) {
    }

    /**
     * Identity maps key sessions by instance, not by equals.
     */
    private static final Map<HeadBlockService.Session, Source> SOURCES = new IdentityHashMap<>();
    private static final Map<ServerLevel, Map<BlockPos, Set<HeadBlockService.Session>>> CELLS = new IdentityHashMap<>();
    /**
     * Insertion order is kept and each place is queued at most once until flushed.
     */
    private static final Set<Source> PENDING = new LinkedHashSet<>();
    /**
     * Guards against re-entry when neighbor updates lead back into flush.
     */
    private static boolean notifying;

    private HeadRedstoneService() {
    }

    /**
     * Returns 15 only if some session other than the current one sits at pos, so a session does
     * not power itself. For example, {A} with A current gives 0, {A,B} with A current gives 15,
     * and {A} with no current session gives 15.
     */
    public static int signal(SignalGetter level, BlockPos pos) {
        if (!(level instanceof ServerLevel)) return 0;
        var cells = CELLS.get(level);
        if (cells == null) return 0;
        var sources = cells.get(pos);
        if (sources == null) return 0;
        var current = HeadBlockService.current();
        return sources.size() > (sources.contains(current) ? 1 : 0) ? 15 : 0;
    }

    static void update(HeadBlockService.Session session) {
        // The immutable copy keeps a mutable position from changing a map key later.
        var next = session.emitsPower()
                ? new Source(session.level(), session.pos().immutable()) : null;
        var old = SOURCES.get(session);
        // An unchanged place only flushes what is already queued.
        if (Objects.equals(old, next)) {
            flush();
            return;
        }
        unlink(session, old);
        if (next != null) {
            SOURCES.put(session, next);
            CELLS.computeIfAbsent(next.level, ignored -> new HashMap<>())
                    .computeIfAbsent(next.pos, ignored -> Collections.newSetFromMap(new IdentityHashMap<>()))
                    .add(session);
        }
        changed(old);
        changed(next);
        flush();
    }

    public static void remove(HeadBlockService.Session session) {
        var old = SOURCES.get(session);
        unlink(session, old);
        changed(old);
        flush();
    }

    /**
     * Removes empty inner sets and maps so CELLS holds only occupied positions. It relies on CELLS
     * having an entry for every place recorded in SOURCES.
     */
    private static void unlink(HeadBlockService.Session session, Source old) {
        if (old == null) return;
        SOURCES.remove(session);
        var cells = CELLS.get(old.level);
        var sources = cells.get(old.pos);
        sources.remove(session);
        if (sources.isEmpty()) cells.remove(old.pos);
        if (cells.isEmpty()) CELLS.remove(old.level);
    }

    /**
     * Skips unloaded chunks. It updates the neighbors of the place and of each of its six adjacent
     * positions, reaching blocks two steps away, with the redstone block as the cause.
     */
    private static void notifyNeighbors(Source source) {
        if (source == null || !source.level.hasChunkAt(source.pos)) return;
        source.level.updateNeighborsAt(source.pos, Blocks.REDSTONE_BLOCK);
        for (var direction : Direction.values()) {
            var pos = source.pos.relative(direction);
            if (source.level.hasChunkAt(pos)) {
                source.level.updateNeighborsAt(pos, Blocks.REDSTONE_BLOCK);
            }
        }
    }

    private static void changed(Source source) {
        if (source != null) PENDING.add(source);
    }

    private static void flush() {
        if (notifying || HeadBlockService.current() != null) return;
        notifying = true;
        try {
            // Entries are taken one at a time from the front because notifications may queue new
            // places while this loop runs.
            while (!PENDING.isEmpty()) {
                var source = PENDING.iterator().next();
                PENDING.remove(source);
                notifyNeighbors(source);
            }
        } finally {
            notifying = false;
        }
    }

    static void clear(MinecraftServer server) {
        SOURCES.entrySet().removeIf(entry -> entry.getValue().level().getServer() == server);
        CELLS.keySet().removeIf(level -> level.getServer() == server);
        PENDING.removeIf(source -> source.level().getServer() == server);
    }
}
