// Stand-in for Minecraft's SectionStorage: only what Sanctuary calls.
package net.minecraft.world.level.chunk.storage;

public class SectionStorage {
    protected net.minecraft.world.level.chunk.storage.SimpleRegionStorage simpleRegionStorage;

    protected it.unimi.dsi.fastutil.longs.Long2ObjectMap<java.util.Optional<net.minecraft.world.entity.ai.village.poi.PoiSection>> storage;

    protected it.unimi.dsi.fastutil.longs.Long2ObjectMap<java.util.concurrent.CompletableFuture<?>> pendingLoads;

    protected Object loadLock;
}
