// Stand-in for Minecraft's EntityType: only what Sanctuary calls.
package net.minecraft.world.entity;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final boolean serialize, summon, fireImmune;
    private final ResourceKey<EntityType<?>> key;

    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public EntityType(EntityFactory<T> factory, MobCategory category, EntityDimensions dimensions, boolean serialize,
            boolean summon, boolean fireImmune, ResourceKey<EntityType<?>> key) {
        this.factory = factory; this.category = category; this.dimensions = dimensions; this.serialize = serialize;
        this.summon = summon; this.fireImmune = fireImmune; this.key = key;
    }

    /**
     * Gives null when the type was built without a factory; Minecraft gives null here only for a
     * type whose feature flags are disabled.
     */
    public T create(Level level, EntitySpawnReason reason) { return factory == null ? null : factory.create(this, level); }
    public MobCategory getCategory() { return category; }
    public EntityDimensions getDimensions() { return dimensions; }
    public boolean canSerialize() { return serialize; }
    /**
     * Always false here, whereas Minecraft checks the type's registry holder against the tag.
     */
    public boolean is(TagKey<EntityType<?>> tag) { return false; }
    public String getDescriptionId() { return key == null ? "entity.unknown" : "entity." + key.identifier().getNamespace() + "." + key.identifier().getPath(); }
    public Component getDescription() { return Component.translatable(getDescriptionId()); }
    public String toShortString() { return key == null ? "unknown" : key.identifier().getPath(); }
    @Override public String toString() { return key == null ? "EntityType" : key.identifier().toString(); }

    public static final class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private EntityDimensions dimensions = EntityDimensions.scalable(0.6F, 1.8F);
        private boolean serialize = true, summon = true, fireImmune;

        private Builder(EntityFactory<T> factory, MobCategory category) { this.factory = factory; this.category = category; }
        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) { return new Builder<>(factory, category); }
        public Builder<T> sized(float width, float height) { dimensions = EntityDimensions.scalable(width, height); return this; }
        public Builder<T> eyeHeight(float eyeHeight) { dimensions = dimensions.withEyeHeight(eyeHeight); return this; }
        public Builder<T> noSave() { serialize = false; return this; }
        public Builder<T> noSummon() { summon = false; return this; }
        /**
         * noLootTable, clientTrackingRange and updateInterval store nothing here, while
         * Minecraft's builder keeps these settings for the built type.
         */
        public Builder<T> noLootTable() { return this; }
        public Builder<T> fireImmune() { fireImmune = true; return this; }
        public Builder<T> clientTrackingRange(int range) { return this; }
        public Builder<T> updateInterval(int interval) { return this; }
        public EntityType<T> build(ResourceKey<EntityType<?>> key) { return new EntityType<>(factory, category, dimensions, serialize, summon, fireImmune, key); }
    }
}
