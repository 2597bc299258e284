// Stand-in for Blaze3D's Std140Builder: only what Sanctuary calls.
package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;
import org.joml.Matrix4fc;
import org.joml.Vector4fc;

public class Std140Builder {
    private final ByteBuffer buffer;
    private Std140Builder(ByteBuffer buffer) { this.buffer = buffer; }
    public static Std140Builder intoBuffer(ByteBuffer buffer) { return new Std140Builder(buffer); }
    private void align(int alignment) { int p = buffer.position(); buffer.position((p + alignment - 1) / alignment * alignment); }
    public Std140Builder putFloat(float value) { align(4); buffer.putFloat(value); return this; }
    public Std140Builder putVec3(float x, float y, float z) { align(16); buffer.putFloat(x).putFloat(y).putFloat(z); return this; }
    public Std140Builder putVec4(float x, float y, float z, float w) { align(16); buffer.putFloat(x).putFloat(y).putFloat(z).putFloat(w); return this; }
    public Std140Builder putVec4(Vector4fc v) { return putVec4(v.x(), v.y(), v.z(), v.w()); }
    public Std140Builder putMat4f(Matrix4fc m) { align(16); float[] values = new float[16]; m.get(values); for (float f : values) buffer.putFloat(f); return this; }
}
