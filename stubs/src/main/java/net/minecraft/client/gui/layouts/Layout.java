// Stand-in for the host's Layout: only what Sanctuary calls.
package net.minecraft.client.gui.layouts;

import java.util.function.Consumer;

public interface Layout extends LayoutElement {
    void visitChildren(Consumer<LayoutElement> visitor);
    @Override default void visitWidgets(Consumer<net.minecraft.client.gui.components.AbstractWidget> visitor) { visitChildren(child -> child.visitWidgets(visitor)); }
    default void arrangeElements() { }
}
