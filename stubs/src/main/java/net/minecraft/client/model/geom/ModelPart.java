// Stand-in for Minecraft's ModelPart: only what Sanctuary calls.
package net.minecraft.client.model.geom;

public class ModelPart {
}
