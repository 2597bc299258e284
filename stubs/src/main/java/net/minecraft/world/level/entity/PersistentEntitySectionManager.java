// Stand-in for Minecraft's PersistentEntitySectionManager: only what Sanctuary calls.
package net.minecraft.world.level.entity;

public class PersistentEntitySectionManager<T> {
    protected net.minecraft.world.level.entity.EntityPersistentStorage<net.minecraft.world.entity.Entity> permanentStorage;

    protected net.minecraft.world.level.entity.EntitySectionStorage<net.minecraft.world.entity.Entity> sectionStorage;

    protected java.util.Queue<net.minecraft.world.level.entity.ChunkEntities<net.minecraft.world.entity.Entity>> loadingInbox;

    protected it.unimi.dsi.fastutil.longs.Long2ObjectMap<? extends Enum<?>> chunkLoadStatuses;
}
