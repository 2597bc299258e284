// Stand-in for Minecraft's HeaderAndFooterLayout: only what Sanctuary calls.
package net.minecraft.client.gui.layouts;

import net.minecraft.client.gui.screens.Screen;
import java.util.function.Consumer;

public class HeaderAndFooterLayout implements Layout {
    private final Screen screen;
    private int headerHeight, footerHeight;
    private final FrameLayout header = new FrameLayout(), footer = new FrameLayout(), contents = new FrameLayout();
    public HeaderAndFooterLayout(Screen screen) { this(screen, 33); }
    public HeaderAndFooterLayout(Screen screen, int height) { this(screen, height, height); }
    public HeaderAndFooterLayout(Screen screen, int headerHeight, int footerHeight) { this.screen = screen; this.headerHeight = headerHeight; this.footerHeight = footerHeight; }
    public <T extends LayoutElement> T addToHeader(T child) { return header.addChild(child); }
    public <T extends LayoutElement> T addToFooter(T child) { return footer.addChild(child); }
    public <T extends LayoutElement> T addToFooter(T child, Consumer<LayoutSettings> settings) { return footer.addChild(child, settings); }
    public <T extends LayoutElement> T addToContents(T child) { return contents.addChild(child); }
    public <T extends LayoutElement> T addToContents(T child, Consumer<LayoutSettings> settings) { return contents.addChild(child, settings); }
    public int getHeaderHeight() { return headerHeight; }
    public int getFooterHeight() { return footerHeight; }
    public void setFooterHeight(int height) { footerHeight = height; }
    /** The header and footer grow to hold their contents; the contents sit between them. */
    @Override public void arrangeElements() {
        header.arrangeElements(); footer.arrangeElements(); contents.arrangeElements();
        headerHeight = Math.max(headerHeight, header.getHeight()); footerHeight = Math.max(footerHeight, footer.getHeight());
        header.setPosition((screen.width - header.getWidth()) / 2, (headerHeight - header.getHeight()) / 2);
        footer.setPosition((screen.width - footer.getWidth()) / 2, screen.height - footerHeight + (footerHeight - footer.getHeight()) / 2);
        // Contents start right under the header; Minecraft's layout gives them the whole gap
        // between header and footer and centres them there.
        contents.setPosition((screen.width - contents.getWidth()) / 2, headerHeight);
    }
    @Override public void visitChildren(Consumer<LayoutElement> visitor) { visitor.accept(header); visitor.accept(contents); visitor.accept(footer); }
    @Override public void setX(int x) { }
    @Override public void setY(int y) { }
    @Override public int getX() { return 0; }
    @Override public int getY() { return 0; }
    @Override public int getWidth() { return screen.width; }
    @Override public int getHeight() { return screen.height; }
    public void addTitleHeader(net.minecraft.network.chat.Component title, net.minecraft.client.gui.Font font) { header.addChild(new net.minecraft.client.gui.components.StringWidget(title, font)); }
    public void removeChildren() { header.children.clear(); footer.children.clear(); contents.children.clear(); }
}
