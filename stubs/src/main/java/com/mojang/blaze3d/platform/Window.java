// Stand-in for Blaze3D's Window: only what Sanctuary calls.
package com.mojang.blaze3d.platform;

public class Window {
}
