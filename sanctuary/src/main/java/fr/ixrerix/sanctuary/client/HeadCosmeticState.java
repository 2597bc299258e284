/*
 * Holds one frame's render data for a head cosmetic: an item state, a block model with an optional
 * second part and piston head, their offsets, and optional block entity or entity render states.
 * clear resets it between uses.
 */
package fr.ixrerix.sanctuary.client;

import net.minecraft.client.renderer.block.BlockModelRenderState;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.core.Direction;

public final class HeadCosmeticState {

    public final ItemStackRenderState item = new ItemStackRenderState();
    public final BlockModelRenderState block = new BlockModelRenderState();
    public final BlockModelRenderState pistonHead = new BlockModelRenderState();
    /**
     * Direction of the extended piston head; clear leaves it unchanged.
     */
    public Direction facing = Direction.UP;
    public final BlockModelRenderState second = new BlockModelRenderState();
    /**
     * Offset in blocks of the second part, the upper door half or the bed head, from the main
     * block.
     */
    public int secondX;
    public int secondY;
    public int secondZ;
    /**
     * Horizontal shift that centers a two-block bed.
     */
    public float centerX;
    public float centerZ;
    public float baseY;
    public boolean wraps;
    public boolean web;
    public BlockEntityRenderState blockEntity;
    public EntityRenderer entityRenderer;
    public EntityRenderState entity;

    public void clear() {
        this.item.clear();
        this.block.clear();
        this.pistonHead.clear();
        this.second.clear();
        this.secondX = this.secondY = this.secondZ = 0;
        this.centerX = this.centerZ = this.baseY = 0.0F;
        this.wraps = this.web = false;
        this.blockEntity = null;
        this.entityRenderer = null;
        this.entity = null;
    }

    /**
     * Lets an object that carries a HeadCosmeticState hand it out.
     */
    public interface Access {

        HeadCosmeticState sanctuary$headCosmetic();
    }
}
