// Stand-in for Minecraft's RealmsNotificationsScreen: only what Sanctuary calls.
package com.mojang.realmsclient.gui.screens;

public class RealmsNotificationsScreen {
}
