// Stand-in for Minecraft's SpecialModelRenderer: only what Sanctuary calls.
package net.minecraft.client.renderer.special;

public interface SpecialModelRenderer<T> {
    interface Unbaked<T> {
        com.mojang.serialization.MapCodec<? extends Unbaked<T>> type();
    
        SpecialModelRenderer<T> bake(BakingContext context);
    }

    interface BakingContext {
    }
    T extractArgument(net.minecraft.world.item.ItemStack stack);
    void submit(T argument, com.mojang.blaze3d.vertex.PoseStack pose, net.minecraft.client.renderer.SubmitNodeCollector collector, int light, int overlay, boolean foil, int outline);
    default void getExtents(java.util.function.Consumer<org.joml.Vector3fc> output) { }
}
