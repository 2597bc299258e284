// Stand-in for the host's IndexType: only what Sanctuary calls.
package com.mojang.renderpearl.api.vertex;

public enum IndexType {
    SHORT, INT;
}
