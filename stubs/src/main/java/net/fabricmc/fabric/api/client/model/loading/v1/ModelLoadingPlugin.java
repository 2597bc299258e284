// Stand-in for Fabric's ModelLoadingPlugin: only what Sanctuary calls.
package net.fabricmc.fabric.api.client.model.loading.v1;

import java.util.ArrayList;
import java.util.List;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.world.level.block.state.BlockState;

public interface ModelLoadingPlugin {
    /** Every plugin registered, in order. */
    List<ModelLoadingPlugin> REGISTERED = new ArrayList<>();
    void initialize(Context context);
    /**
     * This only stores the plugin and never calls initialize, unlike Fabric, which calls it when
     * models load.
     */
    static void register(ModelLoadingPlugin plugin) { REGISTERED.add(plugin); }
    /** What a plugin can do while models load. */
    interface Context {
        <T> void addModel(ExtraModelKey<T> key, SimpleUnbakedExtraModel<T> model);
        Event<ModifyBlockModelAfterBake> modifyBlockModelAfterBake();
    }
    @FunctionalInterface interface ModifyBlockModelAfterBake {
        BlockStateModel modifyModelAfterBake(BlockStateModel model, AfterBakeContext context);
    }
    /** A baked block state and the baker it came from. */
    record AfterBakeContext(BlockState state, net.minecraft.client.resources.model.ModelBaker baker) { }
}
