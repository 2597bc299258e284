// Stand-in for Blaze3D's FilterMode: only what Sanctuary calls.
package com.mojang.renderpearl.api.textures;

public enum FilterMode {
    NEAREST, LINEAR;
}
