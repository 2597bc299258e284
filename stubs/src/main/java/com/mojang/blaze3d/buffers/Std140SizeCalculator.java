// Stand-in for Blaze3D's Std140SizeCalculator: only what Sanctuary calls.
package com.mojang.blaze3d.buffers;

public class Std140SizeCalculator {
    private int size;
    private Std140SizeCalculator align(int a) { size = (size + a - 1) / a * a; return this; }
    public Std140SizeCalculator putVec3() { align(16); size += 12; return this; }
    public Std140SizeCalculator putVec4() { align(16); size += 16; return this; }
    public int get() { return size; }
}
