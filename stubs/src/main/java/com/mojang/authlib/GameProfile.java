// Stand-in for Minecraft's GameProfile: only what Sanctuary calls.
package com.mojang.authlib;

public class GameProfile {
}
