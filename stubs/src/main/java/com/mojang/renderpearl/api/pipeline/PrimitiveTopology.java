// Stand-in for Blaze3D's PrimitiveTopology: only what Sanctuary calls.
package com.mojang.renderpearl.api.pipeline;

public enum PrimitiveTopology {
    POINTS, LINES, TRIANGLES, TRIANGLE_STRIP, TRIANGLE_FAN, QUADS, DEBUG_LINES;
}
