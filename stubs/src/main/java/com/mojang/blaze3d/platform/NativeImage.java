// Stand-in for Blaze3D's NativeImage: only what Sanctuary calls.
package com.mojang.blaze3d.platform;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;

public final class NativeImage implements AutoCloseable {
    /** Pixel formats; only RGBA is used here. */
    public enum Format { RGBA, RGB, LUMINANCE }
    private final int width;
    private final int height;
    private int[] pixels;
    public NativeImage(int width, int height, boolean zero) { this(Format.RGBA, width, height, zero); }
    /**
     * Unlike Minecraft's image, format and zero are ignored here: every pixel is one int and
     * starts cleared.
     */
    public NativeImage(Format format, int width, int height, boolean zero) { this.width = width; this.height = height; this.pixels = new int[width * height]; }
    /** Reads a PNG into 32-bit pixels (the stand-in decodes with the JDK). */
    public static NativeImage read(InputStream input) throws IOException {
        java.awt.image.BufferedImage image = javax.imageio.ImageIO.read(input);
        if (image == null) throw new IOException("Not an image");
        NativeImage result = new NativeImage(image.getWidth(), image.getHeight(), false);
        for (int y = 0; y < image.getHeight(); y++) for (int x = 0; x < image.getWidth(); x++) result.setPixel(x, y, image.getRGB(x, y));
        return result;
    }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public int getPixel(int x, int y) { return pixels[y * width + x]; }
    public void setPixel(int x, int y, int color) { pixels[y * width + x] = color; }
    public void setPixelABGR(int x, int y, int color) { setPixel(x, y, color & 0xFF00FF00 | color << 16 & 0xFF0000 | color >> 16 & 0xFF); }
    public void fillRect(int x, int y, int w, int h, int color) { for (int j = y; j < y + h; j++) for (int i = x; i < x + w; i++) setPixel(i, j, color); }
    public void writeToFile(Path path) throws IOException {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) image.setRGB(x, y, getPixel(x, y));
        javax.imageio.ImageIO.write(image, "png", path.toFile());
    }
    /**
     * An empty body; Minecraft's image frees its native pixel memory here.
     */
    @Override public void close() { }
}
