// Stand-in for Fabric's WrapperBlockStateModel: only what Sanctuary calls.
package net.fabricmc.fabric.api.client.model.loading.v1.wrapper;

import java.util.List;
import java.util.function.Predicate;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public abstract class WrapperBlockStateModel implements net.minecraft.client.renderer.block.dispatch.BlockStateModel {
    protected final BlockStateModel wrapped;
    protected WrapperBlockStateModel(BlockStateModel wrapped) { this.wrapped = wrapped; }
    @Override public void collectParts(RandomSource random, List<BlockStateModelPart> parts) { wrapped.collectParts(random, parts); }
    @Override public void emitQuads(net.fabricmc.fabric.api.client.renderer.v1.mesh.QuadEmitter emitter, BlockAndTintGetter view, BlockPos pos, BlockState state, RandomSource random, Predicate<Direction> cull) { wrapped.emitQuads(emitter, view, pos, state, random, cull); }
    @Override public Object createGeometryKey(BlockAndTintGetter view, BlockPos pos, BlockState state, RandomSource random) { return wrapped.createGeometryKey(view, pos, state, random); }
    @Override public net.minecraft.client.resources.model.sprite.Material.Baked particleMaterial(BlockAndTintGetter view, BlockPos pos, BlockState state) { return wrapped.particleMaterial(view, pos, state); }
    @Override public int materialFlags(BlockAndTintGetter view, BlockPos pos, BlockState state, RandomSource random) { return wrapped.materialFlags(view, pos, state, random); }
}
