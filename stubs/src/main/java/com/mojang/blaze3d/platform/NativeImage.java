// Stand-in for Blaze3D's NativeImage: only what Sanctuary calls.
package com.mojang.blaze3d.platform;

public class NativeImage {
}
