// Stand-in for Blaze3D's BufferBuilder: only what Sanctuary calls.
package com.mojang.blaze3d.vertex;

public class BufferBuilder {
}
