// Stand-in for Blaze3D's VertexFormat: only what Sanctuary calls.
package com.mojang.renderpearl.api.vertex;

import java.util.ArrayList;
import java.util.List;
import com.mojang.renderpearl.api.GpuFormat;

public class VertexFormat {
    public record Attribute(String name, GpuFormat format) { }
    private final List<Attribute> attributes;
    private VertexFormat(List<Attribute> attributes) { this.attributes = List.copyOf(attributes); }
    public static Builder builder(int binding) { return new Builder(); }
    public int getVertexSize() { return attributes.stream().mapToInt(a -> a.format().blockSize()).sum(); }
    public static final class Builder {
        private final List<Attribute> attributes = new ArrayList<>();
        public Builder addAttribute(String name, GpuFormat format) { attributes.add(new Attribute(name, format)); return this; }
        public VertexFormat build() { return new VertexFormat(attributes); }
    }
}
