// Stand-in for Minecraft's BlockStateModelSet: only what Sanctuary calls.
package net.minecraft.client.renderer.block;

import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.world.level.block.state.BlockState;

public class BlockStateModelSet {
    /** Every state has the same empty model here. */
    public BlockStateModel get(BlockState state) { return (random, parts) -> { }; }
    /**
     * Every state gets a stone sprite here, unlike Minecraft, which gives each state its own
     * particle material.
     */
    public net.minecraft.client.resources.model.sprite.Material.Baked getParticleMaterial(net.minecraft.world.level.block.state.BlockState state) { return new net.minecraft.client.resources.model.sprite.Material.Baked(new net.minecraft.client.renderer.texture.TextureAtlasSprite(net.minecraft.client.renderer.texture.TextureAtlas.LOCATION_BLOCKS, new net.minecraft.client.renderer.texture.SpriteContents(net.minecraft.resources.Identifier.withDefaultNamespace("block/stone"), 16, 16), 0, 1, 0, 1), false); }
}
