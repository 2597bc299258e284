// Stand-in for the host's ModelLayerLocation: only what Sanctuary calls.
package net.minecraft.client.model.geom;

public record ModelLayerLocation(net.minecraft.resources.Identifier model, String layer) {
}
