// Stand-in for Minecraft's SynchedEntityData: only what Sanctuary calls.
package net.minecraft.network.syncher;

public class SynchedEntityData {
}
