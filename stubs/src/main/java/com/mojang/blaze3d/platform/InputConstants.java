// Stand-in for Blaze3D's InputConstants: only what Sanctuary calls.
package com.mojang.blaze3d.platform;

public class InputConstants {
}
