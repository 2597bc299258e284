// Stand-in for Blaze3D's Std140Builder: only what Sanctuary calls.
package com.mojang.blaze3d.buffers;

public class Std140Builder {
}
