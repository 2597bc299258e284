// Stand-in for Blaze3D's DefaultVertexFormat: only what Sanctuary calls.
package com.mojang.blaze3d.vertex;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.vertex.VertexFormat;

public class DefaultVertexFormat {
    public static final VertexFormat POSITION = VertexFormat.builder(0).addAttribute("Position", GpuFormat.RGB32_FLOAT).build();
    public static final VertexFormat POSITION_COLOR = VertexFormat.builder(0).addAttribute("Position", GpuFormat.RGB32_FLOAT).addAttribute("Color", GpuFormat.RGBA8_UNORM).build();
}
