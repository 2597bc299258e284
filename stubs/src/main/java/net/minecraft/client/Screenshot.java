// Stand-in for Minecraft's Screenshot: only what Sanctuary calls.
package net.minecraft.client;

import java.util.function.Consumer;
import com.mojang.blaze3d.platform.NativeImage;

/**
 * The image is blank, sized like the target; Minecraft's copies the target's pixels.
 */
public class Screenshot {
    /** Reads the target's colour into an image and hands it over. */
    public static void takeScreenshot(com.mojang.blaze3d.pipeline.RenderTarget target, Consumer<NativeImage> callback) { callback.accept(new NativeImage(target.width, target.height, false)); }
}
