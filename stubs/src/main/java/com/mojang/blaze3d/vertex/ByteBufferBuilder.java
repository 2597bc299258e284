// Stand-in for Blaze3D's ByteBufferBuilder: only what Sanctuary calls.
package com.mojang.blaze3d.vertex;

public class ByteBufferBuilder {
}
