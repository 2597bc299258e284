// Stand-in for Blaze3D's Blaze3D: only what Sanctuary calls.
package com.mojang.blaze3d;

public class Blaze3D {
}
