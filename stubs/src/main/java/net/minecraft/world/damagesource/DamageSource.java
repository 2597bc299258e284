// Stand-in for Minecraft's DamageSource: only what Sanctuary calls.
package net.minecraft.world.damagesource;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class DamageSource {
    private final ResourceKey<DamageType> type;
    private final Entity directEntity;
    private final Entity causingEntity;
    private final Vec3 sourcePosition;

    public DamageSource(ResourceKey<DamageType> type, Entity directEntity, Entity causingEntity, Vec3 sourcePosition) {
        this.type = type; this.directEntity = directEntity; this.causingEntity = causingEntity; this.sourcePosition = sourcePosition;
    }
    public DamageSource(ResourceKey<DamageType> type, Entity directEntity, Entity causingEntity) { this(type, directEntity, causingEntity, null); }
    public DamageSource(ResourceKey<DamageType> type) { this(type, null, null, null); }

    public Entity getEntity() { return causingEntity; }
    public Entity getDirectEntity() { return directEntity; }
    public Vec3 getSourcePosition() { return sourcePosition != null ? sourcePosition : directEntity != null ? directEntity.position() : null; }
    /**
     * Gives the key's path here; Minecraft gives the type's msgId, such as player for
     * player_attack.
     */
    public String getMsgId() { return type.identifier().getPath(); }
    public boolean is(ResourceKey<DamageType> key) { return type.equals(key); }
    /**
     * Always false here, unlike Minecraft's tag lookup.
     */
    public boolean is(TagKey<DamageType> tag) { return false; }
}
