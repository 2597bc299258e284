// Stand-in for Blaze3D's DefaultVertexFormat: only what Sanctuary calls.
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
}
