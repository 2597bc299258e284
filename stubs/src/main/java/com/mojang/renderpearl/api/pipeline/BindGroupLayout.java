// Stand-in for Blaze3D's BindGroupLayout: only what Sanctuary calls.
package com.mojang.renderpearl.api.pipeline;

import java.util.ArrayList;
import java.util.List;

public class BindGroupLayout {
    public record Entry(String name, UniformType type) { }
    private final List<Entry> entries;
    private BindGroupLayout(List<Entry> entries) { this.entries = List.copyOf(entries); }
    public static Builder builder() { return new Builder(); }
    public static final class Builder {
        private final List<Entry> entries = new ArrayList<>();
        public Builder withUniform(String name, UniformType type) { entries.add(new Entry(name, type)); return this; }
        public BindGroupLayout build() { return new BindGroupLayout(entries); }
    }
}
