// Stand-in for Blaze3D's VertexFormat: only what Sanctuary calls.
package com.mojang.renderpearl.api.vertex;

public class VertexFormat {
}
