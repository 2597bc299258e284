/*
 * Exposes the game profile held by the server's configuration-phase packet listener, through a
 * cast to this interface, so it can be read while a connection is in that phase.
 */
package fr.ixrerix.sanctuary.mixin;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ServerConfigurationPacketListenerImpl.class)
public interface ProgressionConfigurationAccess { @Accessor("gameProfile") GameProfile sanctuary$profile(); }
