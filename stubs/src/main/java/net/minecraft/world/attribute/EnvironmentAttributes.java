// Stand-in for Minecraft's EnvironmentAttributes: only what Sanctuary calls.
package net.minecraft.world.attribute;

public final class EnvironmentAttributes {
    public static final EnvironmentAttribute<org.joml.Vector3fc> SKY_COLOR = new EnvironmentAttribute<>("visual/sky_color");
    public static final EnvironmentAttribute<org.joml.Vector3fc> FOG_COLOR = new EnvironmentAttribute<>("visual/fog_color");
    public static final EnvironmentAttribute<org.joml.Vector4fc> CLOUD_COLOR = new EnvironmentAttribute<>("visual/cloud_color");
    public static final EnvironmentAttribute<org.joml.Vector4fc> SUNRISE_SUNSET_COLOR = new EnvironmentAttribute<>("visual/sunrise_sunset_color");
    public static final EnvironmentAttribute<Float> SKY_LIGHT_FACTOR = new EnvironmentAttribute<>("visual/sky_light_factor");
    public static final EnvironmentAttribute<Float> STAR_BRIGHTNESS = new EnvironmentAttribute<>("visual/star_brightness");
    public static final EnvironmentAttribute<Float> FOG_START_DISTANCE = new EnvironmentAttribute<>("visual/fog_start_distance");
    public static final EnvironmentAttribute<Float> FOG_END_DISTANCE = new EnvironmentAttribute<>("visual/fog_end_distance");
    public static final EnvironmentAttribute<Float> SKY_FOG_END_DISTANCE = new EnvironmentAttribute<>("visual/sky_fog_end_distance");
    public static final EnvironmentAttribute<Float> CLOUD_FOG_END_DISTANCE = new EnvironmentAttribute<>("visual/cloud_fog_end_distance");
    private EnvironmentAttributes() { }
}
