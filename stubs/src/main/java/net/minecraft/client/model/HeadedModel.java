// Stand-in for Minecraft's HeadedModel: only what Sanctuary calls.
package net.minecraft.client.model;

public interface HeadedModel {
    net.minecraft.client.model.geom.ModelPart getHead();
}
