// Stand-in for the host's CubeListBuilder: only what Sanctuary calls.
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.List;

public class CubeListBuilder {
    /** One box: texture offset, origin and size in pixels. */
    public record Box(int u, int v, float x, float y, float z, float width, float height, float depth) { }
    private final List<Box> boxes = new ArrayList<>();
    private int u, v;
    public static CubeListBuilder create() { return new CubeListBuilder(); }
    public CubeListBuilder texOffs(int u, int v) { this.u = u; this.v = v; return this; }
    public CubeListBuilder addBox(float x, float y, float z, float width, float height, float depth) { boxes.add(new Box(u, v, x, y, z, width, height, depth)); return this; }
    public List<Box> boxes() { return List.copyOf(boxes); }
}
