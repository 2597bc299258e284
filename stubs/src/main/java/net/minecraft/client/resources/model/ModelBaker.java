// Stand-in for the host's ModelBaker: only what Sanctuary calls.
package net.minecraft.client.resources.model;

public interface ModelBaker {
}
