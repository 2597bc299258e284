// Stand-in for Blaze3D's GpuFormat: only what Sanctuary calls.
package com.mojang.renderpearl.api;

public class GpuFormat {
}
