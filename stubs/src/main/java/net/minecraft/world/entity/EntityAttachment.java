// Stand-in for Minecraft's EntityAttachment: only what Sanctuary calls.
package net.minecraft.world.entity;

public enum EntityAttachment {
    PASSENGER, VEHICLE, NAME_TAG, WARDEN_CHEST;
}
