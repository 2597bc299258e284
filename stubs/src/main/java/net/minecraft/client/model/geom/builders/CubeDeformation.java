// Stand-in for the host's CubeDeformation: only what Sanctuary calls.
package net.minecraft.client.model.geom.builders;

public record CubeDeformation(float growX, float growY, float growZ) {
    public static final CubeDeformation NONE = new CubeDeformation(0, 0, 0);
    public CubeDeformation(float grow) { this(grow, grow, grow); }
}
