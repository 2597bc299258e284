package fr.ixrerix.sanctuary.client.shader;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;

/**
 * Natural water: water surfaces drift from the biome's blue toward a green-brown natural tint as the
 * water under them deepens, and underwater fog follows the depth around the camera.
 */
public final class NaturalWater {
    /** The natural tint, the same colour the fog is pulled toward. */
    private static final int NATURAL = 0x788448;
    /**
     * Depth is capped at 12 blocks; water this deep or deeper gets the full tint and the closest
     * fog.
     */
    private static final int DEPTH = 12;
    /**
     * -1 means no strength seen yet, so the first tick records it without rebuilding sections.
     */
    private static float lastStrength = -1;
    private static Profile fog;
    private static BlockPos fogAt;

    /** tint is how far the colour moves toward the natural tint, 0 to 1; fog scales fog distances. */
    public record Profile(float tint, float fog) {
        static Profile of(int depth) {
            // Example: depth 6 gives deep 0.5, so tint 0.625 and fog 0.8; depth 0 gives 0.25 and
            // 1.0.
            float deep = Math.clamp(depth / (float) DEPTH, 0.0f, 1.0f);
            // Shallow water stays mostly clear (long fog); deep water closes the fog to 60%.
            return new Profile(0.25f + 0.75f * deep, 1.0f - 0.4f * deep);
        }
    }

    /** Implemented by the section region so the fluid mesher can reach its water snapshot. */
    public interface RegionAccess {
        Region sanctuary$waterRegion();
    }

    /** The effect strength latched when a section's mesh starts building. */
    public static final class Region {
        public final float intensity;
        private final int minY;

        public Region(ClientLevel level, int sectionX, int sectionY, int sectionZ) {
            // Latched once, so a mesh keeps this strength until the tick handler rebuilds all
            // sections.
            this.intensity = strength();
            this.minY = level.getMinY();
        }

        /** Profile of a cell corner: the mean water depth of the four columns sharing that corner. */
        public Profile corner(BlockAndTintGetter region, BlockPos pos, int dx, int dz) {
            int total = 0;
            // Corner (dx, dz) touches columns dx-1..dx and dz-1..dz; corner (0, 0) averages the
            // columns at -1 and 0 on each axis.
            for (int x = dx - 1; x <= dx; x++)
                for (int z = dz - 1; z <= dz; z++) total += depth(region, pos.offset(x, 0, z), minY);
            // Rounded mean; for example a total of 5 becomes 1.
            return Profile.of(Math.round(total / 4.0f));
        }
    }

    private NaturalWater() {}

    public static void register() {
        // A strength change rebuilds every section, since the colours are baked into the meshes.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            float strength = strength();
            if (strength != lastStrength) {
                if (lastStrength >= 0 && client.levelRenderer != null) client.levelRenderer.allChanged();
                lastStrength = strength;
                // Clears the cached fog profile so it is recomputed.
                fog = null;
            }
        });
    }

    /** 0 when the effect is off, else the intensity option as 0 to 1. */
    public static float strength() {
        return VanillaLight.active() && VanillaLight.naturalWater() ? VanillaLight.waterIntensity() / 100.0f : 0.0f;
    }

    /** The profile at the camera, cached until the camera moves to another block or water nearby changes. */
    public static Profile fogProfile() {
        Minecraft mc = Minecraft.getInstance();
        // With no level or player, the fog acts as if there were no water.
        if (mc.level == null || mc.player == null) return Profile.of(0);
        BlockPos at = mc.player.blockPosition();
        if (fog == null || !at.equals(fogAt)) {
            // Depth is counted from the surface above the camera down to the floor below it.
            BlockPos top = at;
            for (int i = 0; i < DEPTH && mc.level.getFluidState(top.above()).is(FluidTags.WATER); i++) top = top.above();
            // Counting starts at the found surface and stops after DEPTH blocks, so deeper cameras
            // still read at most 12.
            fog = Profile.of(depth(mc.level, top, mc.level.getMinY()));
            fogAt = at;
        }
        return fog;
    }

    /** Replaces the biome tint inside a vertex colour by a blend toward the natural tint; shading and alpha are kept. */
    public static int color(int vertexColor, int baseTint, Profile profile, float strength) {
        float amount = Math.clamp(profile.tint() * strength, 0.0f, 1.0f);
        // Strength 0 leaves the vertex colour untouched.
        if (amount == 0.0f) return vertexColor;
        int result = vertexColor & 0xFF000000;
        // Shifts 0, 8 and 16 handle blue, green and red; alpha was copied above.
        for (int shift = 0; shift <= 16; shift += 8) {
            // At least 1 so a zero tint channel does not divide by zero.
            int base = Math.max(1, baseTint >> shift & 255);
            // The shade is what the mesher multiplied into the tint, for example face brightness.
            float shade = (vertexColor >> shift & 255) / (float) base;
            float target = base + ((NATURAL >> shift & 255) - base) * amount;
            // Example, blue with amount 0.5: base 200 and vertex 160 give shade 0.8, the target is
            // 136 and the result is 109.
            result |= Math.clamp(Math.round(target * shade), 0, 255) << shift;
        }
        return result;
    }

    /** A changed block near the camera can change the fog depth. */
    public static void dirty(BlockPos pos) {
        // Box of 3 by 3 columns, DEPTH + 1 blocks up or down, matching the climb and count in
        // fogProfile.
        if (fogAt != null && Math.abs(pos.getX() - fogAt.getX()) <= 1 && Math.abs(pos.getZ() - fogAt.getZ()) <= 1
                && Math.abs(pos.getY() - fogAt.getY()) <= DEPTH + 1) fog = null;
    }

    /** Water blocks from pos downward, at most DEPTH. */
    private static int depth(BlockAndTintGetter level, BlockPos pos, int minY) {
        int depth = 0;
        BlockPos.MutableBlockPos cursor = pos.mutable();
        // Stops at the world bottom, at the first non-water block, or after DEPTH blocks.
        while (depth < DEPTH && cursor.getY() >= minY && level.getFluidState(cursor).is(FluidTags.WATER)) {
            depth++;
            cursor.move(0, -1, 0);
        }
        return depth;
    }
}
