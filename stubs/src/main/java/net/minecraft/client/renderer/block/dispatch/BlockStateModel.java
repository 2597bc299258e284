// Stand-in for Minecraft's BlockStateModel: only what Sanctuary calls.
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;
import net.minecraft.util.RandomSource;

public interface BlockStateModel {
    void collectParts(RandomSource random, List<BlockStateModelPart> parts);
    default net.minecraft.client.resources.model.sprite.Material.Baked particleMaterial() { return null; }
    /**
     * Emits nothing here, unlike Fabric's default, which emits the quads of the parts the model
     * collects.
     */
    default void emitQuads(net.fabricmc.fabric.api.client.renderer.v1.mesh.QuadEmitter emitter, net.minecraft.client.renderer.block.BlockAndTintGetter view, net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state, net.minecraft.util.RandomSource random, java.util.function.Predicate<net.minecraft.core.Direction> cull) { }
    default Object createGeometryKey(net.minecraft.client.renderer.block.BlockAndTintGetter view, net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state, net.minecraft.util.RandomSource random) { return this; }
    default net.minecraft.client.resources.model.sprite.Material.Baked particleMaterial(net.minecraft.client.renderer.block.BlockAndTintGetter view, net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state) { return particleMaterial(); }
    default int materialFlags(net.minecraft.client.renderer.block.BlockAndTintGetter view, net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state, net.minecraft.util.RandomSource random) { return 0; }
}
