// Stand-in for Minecraft's ClientLevel: only what Sanctuary calls.
package net.minecraft.client.multiplayer;

import java.util.List;
import net.minecraft.world.entity.Entity;

public class ClientLevel extends net.minecraft.world.level.Level implements net.minecraft.client.renderer.block.BlockAndTintGetter {
    private final ClientChunkCache chunkSource = new ClientChunkCache();
    private final List<Entity> entities = new java.util.ArrayList<>();
    private final net.minecraft.util.RandomSource random = net.minecraft.util.RandomSource.create();
    private final net.minecraft.world.attribute.EnvironmentAttributeSystem environmentAttributes = new net.minecraft.world.attribute.EnvironmentAttributeSystem();
    /** The entities this client draws. */
    public Iterable<Entity> entitiesForRendering() { return entities; }
    @Override public boolean isClientSide() { return true; }
    public ClientChunkCache getChunkSource() { return chunkSource; }
    /**
     * Fixed at 0, so the sky never darkens; Minecraft derives it from time and weather.
     */
    public int getSkyDarken() { return 0; }
    public net.minecraft.world.attribute.EnvironmentAttributeSystem environmentAttributes() { return environmentAttributes; }
    public net.minecraft.util.RandomSource getRandom() { return random; }
    /**
     * Rain and thunder stay 0; Minecraft returns the current weather strength.
     */
    public float getRainLevel(float partialTick) { return 0.0F; }
    public float getThunderLevel(float partialTick) { return 0.0F; }
    public int getMaxLocalRawBrightness(net.minecraft.core.BlockPos pos) { return 15; }
    public int getSectionIndex(int y) { return (y >> 4) - (getMinY() >> 4); }
    public int getSectionYFromSectionIndex(int index) { return (getMinY() >> 4) + index; }
    public boolean isOutsideBuildHeight(int y) { return y < getMinY() || y >= getMinY() + getHeight(); }
    public void addParticle(net.minecraft.core.particles.ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) { }
    public net.minecraft.world.level.dimension.DimensionType dimensionType() { return dimensionTypeRegistration().value(); }
    /**
     * Null here, so dimensionType() throws NullPointerException.
     */
    public net.minecraft.core.Holder<net.minecraft.world.level.dimension.DimensionType> dimensionTypeRegistration() { return null; }
}
