// Stand-in for the host's EntityRenderDispatcher: only what Sanctuary calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.Entity;

public class EntityRenderDispatcher {
    /**
     * Always null here; Minecraft returns the registered renderer.
     */
    public <T extends Entity> EntityRenderer<? super T, ?> getRenderer(T entity) { return null; }
}
