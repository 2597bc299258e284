// Stand-in for Minecraft's LootContextParams: only what Sanctuary calls.
package net.minecraft.world.level.storage.loot.parameters;

public class LootContextParams {
    /**
     * Keys are built here without a name, unlike Minecraft's, where each key is created with one.
     */
    public static final net.minecraft.util.context.ContextKey<net.minecraft.world.phys.Vec3> ORIGIN = new net.minecraft.util.context.ContextKey<>();
    public static final net.minecraft.util.context.ContextKey<net.minecraft.world.level.block.entity.BlockEntity> BLOCK_ENTITY = new net.minecraft.util.context.ContextKey<>();
    public static final net.minecraft.util.context.ContextKey<net.minecraft.world.entity.Entity> THIS_ENTITY = new net.minecraft.util.context.ContextKey<>();
}
