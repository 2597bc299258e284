/*
 * Computes the population island's terrain density. compileSampler compiles each child once and
 * returns a sampler that clips points to a disc and a height band and lifts the terrain by 64
 * blocks. It can also bend the lookup position with geology, plateau and surface warps, then
 * shapes the result with PopulationIslandShape and carves rifts and caves into solid points.
 * Record flags switch these stages on, and the legacy methods copy the record with later flags
 * cleared.
 */
package fr.ixrerix.sanctuary.worldgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import fr.ixrerix.sanctuary.SanctuaryMod;

import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.util.Interval;
import net.minecraft.world.level.levelgen.densityfunction.DensityBuffer;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunctions;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.level.levelgen.densityfunction.DfRewriteRule;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;

public record PopulationIslandDensity(
		DensityFunction terrain,
		DensityFunction distortion,
		DensityFunction sculpt,
		DensityFunction detail,
		DensityFunction underside,
		DensityFunction riftWarp,
		DensityFunction riftDetail,
		IslandCapacity capacity,
		DensityFunction caves28,
		DensityFunction ridges28,
		DensityFunction erosion28,
		boolean geology28,
		boolean terraces29,
		boolean relief30,
		boolean surface302,
		boolean balanced303
) implements DensityFunction {
	/**
	 * Only the seven core functions are required. Capacity defaults to TWENTY, the geology
	 * functions default to zero and every flag defaults to false, so data without a field decodes
	 * with that stage off.
	 */
	public static final MapCodec<PopulationIslandDensity> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
			DensityFunction.CODEC.fieldOf("terrain").forGetter(PopulationIslandDensity::terrain),
			DensityFunction.CODEC.fieldOf("distortion").forGetter(PopulationIslandDensity::distortion),
			DensityFunction.CODEC.fieldOf("sculpt").forGetter(PopulationIslandDensity::sculpt),
			DensityFunction.CODEC.fieldOf("detail").forGetter(PopulationIslandDensity::detail),
			DensityFunction.CODEC.fieldOf("underside").forGetter(PopulationIslandDensity::underside),
			DensityFunction.CODEC.fieldOf("rift_warp").forGetter(PopulationIslandDensity::riftWarp),
			DensityFunction.CODEC.fieldOf("rift_detail").forGetter(PopulationIslandDensity::riftDetail),
			IslandCapacity.CODEC.optionalFieldOf("players", IslandCapacity.TWENTY)
					.forGetter(PopulationIslandDensity::capacity),
			DensityFunction.CODEC.optionalFieldOf("caves_28", DensityFunctions.zero())
					.forGetter(PopulationIslandDensity::caves28),
			DensityFunction.CODEC.optionalFieldOf("ridges_28", DensityFunctions.zero())
					.forGetter(PopulationIslandDensity::ridges28),
			DensityFunction.CODEC.optionalFieldOf("erosion_28", DensityFunctions.zero())
					.forGetter(PopulationIslandDensity::erosion28),
			Codec.BOOL.optionalFieldOf("geology_28", false).forGetter(PopulationIslandDensity::geology28),
			Codec.BOOL.optionalFieldOf("terraces_29", false).forGetter(PopulationIslandDensity::terraces29),
			Codec.BOOL.optionalFieldOf("relief_30", false).forGetter(PopulationIslandDensity::relief30),
			Codec.BOOL.optionalFieldOf("surface_302", false).forGetter(PopulationIslandDensity::surface302),
			Codec.BOOL.optionalFieldOf("balanced_303", false).forGetter(PopulationIslandDensity::balanced303)
	).apply(instance, PopulationIslandDensity::new));

	/**
	 * Builds the base variant with every later stage disabled.
	 */
	public PopulationIslandDensity(
			DensityFunction terrain,
			DensityFunction distortion,
			DensityFunction sculpt,
			DensityFunction detail,
			DensityFunction underside,
			DensityFunction riftWarp,
			DensityFunction riftDetail,
			IslandCapacity capacity
	) {
		this(
				terrain,
				distortion,
				sculpt,
				detail,
				underside,
				riftWarp,
				riftDetail,
				capacity,
				DensityFunctions.zero(),
				DensityFunctions.zero(),
				DensityFunctions.zero(),
				false,
				false,
				false,
				false,
				false
		);
	}

	/**
	 * Keeps the geology stage but clears the terraces, relief, surface and balanced flags.
	 */
	public PopulationIslandDensity(
			DensityFunction terrain,
			DensityFunction distortion,
			DensityFunction sculpt,
			DensityFunction detail,
			DensityFunction underside,
			DensityFunction riftWarp,
			DensityFunction riftDetail,
			IslandCapacity capacity,
			DensityFunction caves28,
			DensityFunction ridges28,
			DensityFunction erosion28,
			boolean geology28
	) {
		this(
				terrain,
				distortion,
				sculpt,
				detail,
				underside,
				riftWarp,
				riftDetail,
				capacity,
				caves28,
				ridges28,
				erosion28,
				geology28,
				false,
				false,
				false,
				false
		);
	}

/**
 * The default path: no historical plateaus and strength 0.95, which is above the 0.9 threshold
 * that adds FloatingTerrain306 when balanced303 is set.
 */
@Override
public DensitySampler compileSampler(CompileContext context) {
		return this.compileSampler(context, false, 0.95);
	}

		/**
		 * Compiles the HighPlateaus304 path instead of BalancedRelief303.
		 */
		public DensitySampler compileHistorical304(CompileContext context) {
			return this.compileSampler(context, true, 0.8);
		}

		/**
		 * Like the default path but at strength 0.8, which weakens balanced relief and skips the
		 * FloatingTerrain306 wrap.
		 */
		public DensitySampler compileHistorical305(CompileContext context) {
			return this.compileSampler(context, false, 0.8);
		}

		private DensitySampler compileSampler(
			CompileContext context,
			boolean historical304,
			double plateauStrength
		) {
		// Each child is compiled once here and captured by the sampler below; the raw terrain goes
		// through ExactInterpolationSampler.
		DensitySampler raw = ExactInterpolationSampler.compileTerrain(this.terrain, context);
		DensitySampler edge = this.distortion.compileSampler(context);
		DensitySampler coarse = this.sculpt.compileSampler(context);
		DensitySampler fine = this.detail.compileSampler(context);
		DensitySampler bottom = this.underside.compileSampler(context);
		DensitySampler warp = this.riftWarp.compileSampler(context);
		DensitySampler fractureDetail = this.riftDetail.compileSampler(context);
		// These stay null without geology28; every use below is guarded by geology28 or by a
		// geology weight that is then zero.
		DensitySampler caves =
				this.geology28 ? this.caves28.compileSampler(context) : null;
		DensitySampler ridges =
				this.geology28 ? this.ridges28.compileSampler(context) : null;
		DensitySampler erosion =
				this.geology28 ? this.erosion28.compileSampler(context) : null;
		// One seed drives the plateau models, the relief influence, both wrappers and every rift
		// region.
		long seed = context.createRandom(SanctuaryMod.id("population_rifts_alpha10")).nextLong();
			// When balanced303 is set, exactly one plateau model is built: HighPlateaus304 (held
			// in balanced) on the historical path, or BalancedRelief303 (held in plateaus)
			// otherwise. Without the flag both are null.
			HighPlateaus304 balanced = this.balanced303 && historical304
					? new HighPlateaus304(coarse, this.capacity.radius(), seed) : null;
			BalancedRelief303 plateaus = this.balanced303 && !historical304
					? new BalancedRelief303(coarse, this.capacity.radius(), seed) : null;
		// computeIfAbsent builds each region's layout once and keeps it for the life of this
		// sampler; the concurrent map allows several callers at the same time.
		ConcurrentHashMap<IslandCapacity.Region, RiftShape.Layout> layouts = new ConcurrentHashMap<>();
		DensitySampler field = new DensitySampler() {
			// Trilinear interpolation of raw over the surrounding integer lattice. For x 10.25 the
			// cell is 10 with weight 0.75 and cell 11 gets 0.25. Floor handles negatives, so -0.5
			// blends cells -1 and 0 equally. An axis with a zero fraction skips its upper
			// neighbour, whose weight would be zero.
			private float terrainAt(SamplerContext context, double x, double y, double z) {
				int cellX = (int) Math.floor(x);
				int cellY = (int) Math.floor(y);
				int cellZ = (int) Math.floor(z);
				double tx = x - cellX;
				double ty = y - cellY;
				double tz = z - cellZ;
				double value = 0.0;
				for (int dz = 0; dz <= (tz == 0.0 ? 0 : 1); dz++) {
					for (int dy = 0; dy <= (ty == 0.0 ? 0 : 1); dy++) {
						for (int dx = 0; dx <= (tx == 0.0 ? 0 : 1); dx++) {
							double weight =
									(dx == 0 ? 1.0 - tx : tx) * (dy == 0 ? 1.0 - ty : ty) * (dz == 0 ? 1.0 - tz : tz);
							value += weight * raw.sampleValue(
									context,
									cellX + dx,
									cellY + dy,
									cellZ + dz
							);
						}
					}
				}
				return (float) value;
			}

			@Override
			public float sampleValue(SamplerContext context, int x, int y, int z) {
				// Points outside the terrain disc, or outside heights 1 to 383, are air at -1.
				if (
						Math.hypot(x, z) >= PopulationIslandDensity.this.capacity.terrainLimit()
								|| y <= 0
								|| y >= 384
				) {
					return -1.0F;
				}
					// Without high plateaus, nothing is generated at or above level 320.
					if (balanced == null && y >= 320) {
						return -1.0F;
					}
				// Children are sampled 64 blocks lower, which raises the whole terrain by 64.
				int raisedY = y - 64;
				// The halo is the outer ring within 128 blocks of the radius.
				boolean haloActive = Math.hypot(x, z)
						> PopulationIslandDensity.this.capacity.radius() - 128.0;
				boolean underActive = y < 140;
				// Sculpt and detail noise are read only in the halo, below 140, or when terraces
				// are on; otherwise they are 0.
				boolean underNoise =
						haloActive || underActive || PopulationIslandDensity.this.terraces29;
				float sculptDensity =
						underNoise ? coarse.sampleValue(context, x, raisedY, z) : 0.0F;
				float detailDensity =
						underNoise ? fine.sampleValue(context, x, raisedY, z) : 0.0F;
				float distortionDensity =
						haloActive ? edge.sampleValue(context, x, 0, z) : 0.0F;
				float underDensity =
						underActive ? bottom.sampleValue(context, x, raisedY, z) : 0.0F;
					double plateauProvince =
							balanced == null ? 0.0 : balanced.province(x, z);
					// Inside a high plateau province the terrain is looked up at a height remapped
					// by HighPlateaus304.sourceY; elsewhere terrainY equals y.
					double terrainY = balanced == null || plateauProvince <= 0.0
							? y
							: HighPlateaus304.sourceY(y, plateauProvince);
				double geologyWeight = PopulationIslandDensity.this.geology28
						? CavesRelief28.deformationWeight(
						x, y, z, PopulationIslandDensity.this.capacity.radius()
				) : 0.0;
					// Whichever plateau model exists scales the geology weight; relief30 applies
					// only when neither model exists.
					if (plateaus != null) {
						geologyWeight *= plateauStrength * plateaus.province(x, z);
					} else if (balanced == null) {
						if (PopulationIslandDensity.this.relief30) {
							geologyWeight *= Relief30.influence(
									seed, x, z, PopulationIslandDensity.this.capacity.radius()
							);
						}
					} else {
						geologyWeight *= plateauProvince;
					}
				double surfaceWeight = PopulationIslandDensity.this.surface302
						? SurfaceRelief302.weight(x, y, z, PopulationIslandDensity.this.capacity.radius())
						* Relief30.influence(seed, x, z, PopulationIslandDensity.this.capacity.radius())
						: 0.0;
				float baseDensity;
					// The warped path runs only when some deformation is active; otherwise the
					// fast branch reads raw at the integer point.
					if (geologyWeight > 0.0 || surfaceWeight > 0.0 || terrainY != y) {
					// The two erosion reads use far-apart offsets, so the two erosion inputs
					// differ at the same point.
					CavesRelief28.Warp geology = geologyWeight > 0.0
							? CavesRelief28.warp(
							geologyWeight,
							erosion.sampleValue(context, x + 173, y - 59, z - 89),
							ridges.sampleValue(context, x, y, z),
							erosion.sampleValue(context, x - 211, y + 137, z + 307)
					) : new CavesRelief28.Warp(0.0, 0.0, 0.0);
						// Applies the same 64-block lift as raisedY, minus the vertical warp.
						// Surface relief and then terraces each adjust this height in turn.
						double sourceY = terrainY - 64.0 - geology.y();
						if (surfaceWeight > 0.0) {
							sourceY = SurfaceRelief302.sourceY(
									sourceY,
									surfaceWeight,
									coarse.sampleValue(context, x - 233, y + 419, z + 157)
							);
						}
					if (PopulationIslandDensity.this.terraces29) {
							sourceY = Terraces29.sourceY(
									sourceY,
									sculptDensity,
									detailDensity,
									Terraces29.weight(y, geologyWeight)
							);
					}
					// Warped coordinates are fractional, so the lookup interpolates instead of
					// reading the lattice directly.
					baseDensity = terrainAt(
							context, x - geology.x(), sourceY, z - geology.z()
					);
				} else {
					baseDensity = raw.sampleValue(context, x, y - 64, z);
				}
					// The final argument carries the possibly remapped plateau height in lifted
					// coordinates.
					float density = PopulationIslandShape.raisedDensity(
							x,
							y,
							z,
							baseDensity,
							distortionDensity,
							sculptDensity,
							detailDensity,
							underDensity,
							64,
							384,
							PopulationIslandDensity.this.capacity,
							terrainY - 64.0
					);
					// Above 170 in a plateau province, the roof is eroded, but never below
					// lowerBase (the density without plateaus) and never below -1.
					if (balanced != null && plateauProvince > 0.0 && y > 170) {
						float lowerBase = PopulationIslandShape.raisedDensity(
								x,
								y,
								z,
								raw.sampleValue(context, x, raisedY, z),
								distortionDensity,
								sculptDensity,
								detailDensity,
								underDensity,
								64,
								384,
								PopulationIslandDensity.this.capacity
						);
						// The erosion noise is read at half horizontal scale and a fixed y of 91,
						// so it changes slowly across columns.
						double eroded = HighPlateaus304.roofErosion(
								y, coarse.sampleValue(context, x / 2, 91, z / 2)
						);
						density = Math.max(lowerBase, (float) Math.max(
								-1.0,
								density - eroded
						));
					}
					// Non-positive points return here, so rifts and caves only ever act on solid
					// points and skip their noise reads otherwise.
					if (density <= 0.0F) {
						return density;
						}
					IslandCapacity.Region region = PopulationIslandDensity.this.capacity.regionAt(x, z);
						// Each region gets a layout seeded by regionSeed and computed on first
						// use.
						RiftShape.Layout layout = layouts.computeIfAbsent(
								region,
								value -> RiftShape.layout(regionSeed(seed, value))
						);
						int localX = x - region.originX();
						int localZ = z - region.originZ();
						// The mayAffect checks skip the warp and fracture reads for columns no
						// rift can reach; geology28 picks the 28 rules for both the check and the
						// carving.
						boolean mayCarve = PopulationIslandDensity.this.geology28
								? RiftShape.mayAffect28(layout, localX, localZ)
								: RiftShape.mayAffect(layout, localX, localZ);
						if (mayCarve) {
							density = PopulationIslandDensity.this.geology28
									? RiftShape.density28(
									layout,
									localX,
									y,
									localZ,
									density,
									warp.sampleValue(context, x, y, z),
									fractureDetail.sampleValue(context, x, y, z)
							) : RiftShape.density(
									layout,
									localX,
									y,
									localZ,
									density,
									warp.sampleValue(context, x, y, z),
									fractureDetail.sampleValue(context, x, y, z)
							);
					}
					// Caves carve only solid points strictly between 40 and 232, and the cave
					// noise is read 96 blocks lower.
					if (PopulationIslandDensity.this.geology28
							&& density > 0.0F
							&& y > 40
							&& y < 232) {
						density = CavesRelief28.carve(
								density, caves.sampleValue(context, x, y - 96, z), y
						);
					}
					return density;
			}

			@Override
			public void sampleVolume(
					SamplerContext context, DensityBuffer buffer, DensityVolume volume
			) {
				// Volumes are filled point by point through sampleValue.
				DensitySampler.sampleVolumeNaive(context, buffer, volume, this);
			}
		};
			// Full-strength balanced relief is wrapped in floating terrain.
			if (this.balanced303 && !historical304 && plateauStrength > 0.9) {
				field = new FloatingTerrain306(
						field, coarse, this.capacity.radius(), seed
				);
			}
			// Wraps the field in DetachedRock302 when surface or balanced relief is on, passing
			// 412 for a floating-terrain field and 376 otherwise.
			return this.surface302 || this.balanced303 ? new DetachedRock302(
					field,
					this.capacity.radius(),
					seed,
					this.balanced303,
					field instanceof FloatingTerrain306 ? 412 : 376
			) : field;
	}

	/**
	 * Returns a copy with geology and every later stage off.
	 */
	public PopulationIslandDensity legacy27() {
		return new PopulationIslandDensity(
				this.terrain,
				this.distortion,
				this.sculpt,
				this.detail,
				this.underside,
				this.riftWarp,
				this.riftDetail,
				this.capacity,
				DensityFunctions.zero(),
				DensityFunctions.zero(),
				DensityFunctions.zero(),
				false
		);
	}

	/**
	 * Returns a copy that keeps geology but clears terraces and every later flag.
	 */
	public PopulationIslandDensity legacy28() {
		return new PopulationIslandDensity(
				this.terrain,
				this.distortion,
				this.sculpt,
				this.detail,
				this.underside,
				this.riftWarp,
				this.riftDetail,
				this.capacity,
				this.caves28,
				this.ridges28,
				this.erosion28,
				this.geology28,
				false,
				false,
				false,
				false
		);
	}

	/**
	 * Returns a copy that keeps everything up to relief30 and clears the surface and balanced
	 * flags.
	 */
	public PopulationIslandDensity legacy301() {
		return new PopulationIslandDensity(
				this.terrain,
				this.distortion,
				this.sculpt,
				this.detail,
				this.underside,
				this.riftWarp,
				this.riftDetail,
				this.capacity,
				this.caves28,
				this.ridges28,
				this.erosion28,
				this.geology28,
				this.terraces29,
				this.relief30,
				false,
				false
		);
	}

	/**
	 * Mixes the seed with a region's grid position. x goes to the high 32 bits and z to the low 32
	 * bits. The mask means a negative z such as -1 adds 0x00000000FFFFFFFF instead of
	 * sign-extending over x. Xor-shift and multiply steps then spread every input bit across the
	 * result.
	 */
	public static long regionSeed(long seed, IslandCapacity.Region region) {
		long value = seed
				^ ((long) region.x() << 32)
				^ (region.z() & 0xFFFF_FFFFL)
				^ 0xA10CA7E1L;
		value = (value ^ (value >>> 30)) * -4_658_895_280_553_007_687L;
		value = (value ^ (value >>> 27)) * -7_723_592_293_110_705_685L;
		return value ^ (value >>> 31);
	}

	@Override
	public DensityFunction rewriteChildren(DfRewriteRule rule) {
		// Every function child is rewritten; capacity and the flags carry over unchanged.
		return new PopulationIslandDensity(
				rule.rewrite(this.terrain),
				rule.rewrite(this.distortion),
				rule.rewrite(this.sculpt),
				rule.rewrite(this.detail),
				rule.rewrite(this.underside),
				rule.rewrite(this.riftWarp),
				rule.rewrite(this.riftDetail),
				this.capacity,
				rule.rewrite(this.caves28),
				rule.rewrite(this.ridges28),
				rule.rewrite(this.erosion28),
				this.geology28,
				this.terraces29,
				this.relief30,
				this.surface302,
				this.balanced303
		);
	}

	@Override
	public Interval range() {
		return Interval.of(-1.0F, 1.0F);
	}

	@Override
	public int domainAxes() {
		return 7;
	}

	@Override
	public MapCodec<PopulationIslandDensity> codec() {
		return CODEC;
	}
}
