// Stand-in for Minecraft's Camera: only what Sanctuary calls.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;

public class Camera {
    private Entity entity;
    private boolean panoramic;
    private float fov = 70.0F;
    public Entity entity() { return entity; }
    public void setEntity(Entity entity) { this.entity = entity; }
    public boolean isPanoramicMode() { return panoramic; }
    public void enablePanoramicMode() { panoramic = true; }
    public void disablePanoramicMode() { panoramic = false; }
    public float getFov() { return fov; }
    /**
     * Fixed at NONE here, whereas the game reports the fluid the camera is inside.
     */
    public net.minecraft.world.level.material.FogType getFluidInCamera() { return net.minecraft.world.level.material.FogType.NONE; }
    public net.minecraft.world.attribute.EnvironmentAttributeProbe attributeProbe() { return new net.minecraft.world.attribute.EnvironmentAttributeProbe(); }
}
