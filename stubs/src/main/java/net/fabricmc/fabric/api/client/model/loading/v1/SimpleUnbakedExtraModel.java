// Stand-in for Fabric's SimpleUnbakedExtraModel: only what Sanctuary calls.
package net.fabricmc.fabric.api.client.model.loading.v1;

import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.resources.Identifier;

public final class SimpleUnbakedExtraModel<T> {
    private final Identifier model;
    private SimpleUnbakedExtraModel(Identifier model) { this.model = model; }
    public static SimpleUnbakedExtraModel<BlockStateModel> blockStateModel(Identifier model) { return new SimpleUnbakedExtraModel<>(model); }
    /** The baked form: here an empty model, since nothing is loaded. */
    @SuppressWarnings("unchecked") public T bake(net.minecraft.client.resources.model.ModelBaker baker) { return (T) (BlockStateModel) (random, parts) -> { }; }
}
