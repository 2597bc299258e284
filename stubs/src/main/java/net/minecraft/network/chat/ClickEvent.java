// Stand-in for Minecraft's ClickEvent: what a click on text does (kept, never run).
package net.minecraft.network.chat;

import java.io.File;

public interface ClickEvent {
    record OpenFile(String path) implements ClickEvent {
        public OpenFile(File file) {
            this(file.toString());
        }
    }
}
