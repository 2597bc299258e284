// Stand-in for Minecraft's WeatherData: only what Sanctuary calls.
package net.minecraft.world.level.saveddata;

public class WeatherData {
}
