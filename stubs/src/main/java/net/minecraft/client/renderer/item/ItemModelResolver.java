// Stand-in for Minecraft's ItemModelResolver: only what Sanctuary calls.
package net.minecraft.client.renderer.item;

public class ItemModelResolver {
    /**
     * Sets only the empty flag; Minecraft also resolves the item's model.
     */
    public void updateForLiving(ItemStackRenderState state, net.minecraft.world.item.ItemStack stack, net.minecraft.world.item.ItemDisplayContext context, net.minecraft.world.entity.LivingEntity entity) { state.clear(); if (!stack.isEmpty()) state.set(); }
}
