// Stand-in for Fabric's BlockEntityRendererRegistry: only what Sanctuary calls.
package net.fabricmc.fabric.api.client.rendering.v1;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class BlockEntityRendererRegistry {
    /** Every block entity type that got a renderer, in registration order. */
    public static final Map<BlockEntityType<?>, BlockEntityRendererProvider<?, ?>> REGISTERED = new LinkedHashMap<>();
    private BlockEntityRendererRegistry() { }
    public static <E extends BlockEntity, S extends net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState> void register(BlockEntityType<? extends E> type, BlockEntityRendererProvider<E, S> provider) { REGISTERED.put(type, provider); }
}
