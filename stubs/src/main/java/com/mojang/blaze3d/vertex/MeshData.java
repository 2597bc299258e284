// Stand-in for Blaze3D's MeshData: only what Sanctuary calls.
package com.mojang.blaze3d.vertex;

public class MeshData {
}
