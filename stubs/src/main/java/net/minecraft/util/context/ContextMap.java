// Stand-in for the host's ContextMap: only what Sanctuary calls.
package net.minecraft.util.context;

public class ContextMap {
}
