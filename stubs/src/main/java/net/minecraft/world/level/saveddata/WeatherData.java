// Stand-in for Minecraft's WeatherData: only what Sanctuary calls.
package net.minecraft.world.level.saveddata;

public class WeatherData {

    private boolean raining;

    private boolean thundering;

    private int clearWeatherTime;

    private int rainTime;

    private int thunderTime;

    public boolean isRaining() {
        return raining;
    }

    public void setRaining(boolean raining) {
        this.raining = raining;
    }

    public boolean isThundering() {
        return thundering;
    }

    public void setThundering(boolean thundering) {
        this.thundering = thundering;
    }

    public void setClearWeatherTime(int time) {
        clearWeatherTime = time;
    }

    public void setRainTime(int time) {
        rainTime = time;
    }

    public void setThunderTime(int time) {
        thunderTime = time;
    }
}
