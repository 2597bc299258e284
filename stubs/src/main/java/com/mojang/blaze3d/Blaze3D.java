// Stand-in for Blaze3D's Blaze3D: only what Sanctuary calls.
package com.mojang.blaze3d;

public class Blaze3D {
    /** Opens a folder or file in the system's file manager; the stand-in does nothing. */
    public static void openPath(java.nio.file.Path path) { }
}
