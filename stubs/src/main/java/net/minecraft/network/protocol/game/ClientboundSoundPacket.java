// Stand-in for Minecraft's ClientboundSoundPacket: only what Sanctuary calls.
package net.minecraft.network.protocol.game;

/**
 * Keeps exact coordinates; Minecraft stores them in eighths of a block.
 */
public record ClientboundSoundPacket(net.minecraft.core.Holder<net.minecraft.sounds.SoundEvent> sound, net.minecraft.sounds.SoundSource source, double x, double y, double z, float volume, float pitch, long seed) implements net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> {
}
