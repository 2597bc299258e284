// Stand-in for Minecraft's ClientboundSetExperiencePacket: only what Sanctuary calls.
package net.minecraft.network.protocol.game;

public record ClientboundSetExperiencePacket(float experienceProgress, int totalExperience, int experienceLevel)
        implements net.minecraft.network.protocol.Packet<ClientGamePacketListener> {
}
