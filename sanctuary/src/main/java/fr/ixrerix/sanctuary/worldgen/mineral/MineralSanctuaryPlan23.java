/*
 * Records the result of siting a chamber: the chamber or none, sample and column counts bounded at
 * construction, and an immutable copy of rejection counts keyed by name. The protection tests
 * compare a point or box with the chamber box, extended two blocks below and two blocks above.
 * Chamber fixes the size at 79×27×73, limits its placement, and answers shape questions in
 * chamber-local x/z. radius gives a seeded, lobed elliptical distance, and footprint, floor,
 * ceiling and pillars derive from it. facing picks the half that carries the access strip and the
 * winding portal tunnel.
 */
package fr.ixrerix.sanctuary.worldgen.mineral;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public record MineralSanctuaryPlan23(
    Chamber chamber,
    int samples,
    int columns,
    java.util.Map<String, Integer> rejections) {
  /**
   * With no chamber, bounds returns null and each protection test returns false.
   */
  public static final MineralSanctuaryPlan23 EMPTY = new MineralSanctuaryPlan23(null, 0, 0);

  public MineralSanctuaryPlan23(Chamber chamber, int samples, int columns) {
    this(chamber, samples, columns, java.util.Map.of());
  }

  public MineralSanctuaryPlan23 {
    // copyOf detaches the map from the caller's copy and throws on null keys or values.
    rejections = java.util.Map.copyOf(rejections);
    if (samples < 0 || samples > 2_400_000 || columns < 0 || columns > 24_000) {
      throw new IllegalArgumentException("Invalid mineral budget");
    }
  }

  public java.util.Map<String, Integer> diagnostic() { return rejections; }

  public boolean isEmpty() {
    return this.chamber == null;
  }

  /**
   * Exact chamber extent in x/z, widened by two blocks vertically: with minY 40 and height 27, y
   * runs from 38 to 68.
   */
  public boolean protects(int x, int y, int z) {
    return this.chamber != null
        && x >= this.chamber.minX()
        && x <= this.chamber.maxX()
        && z >= this.chamber.minZ()
        && z <= this.chamber.maxZ()
        && y >= this.chamber.minY() - 2
        && y <= this.chamber.maxY() + 2;
  }

  public boolean contains(int x, int y, int z) {
    return this.protects(x, y, z);
  }

  /**
   * Inclusive overlap test against the same widened region, so boxes that only touch an edge
   * count.
   */
  public boolean intersectsProtection(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
    return this.chamber != null
        && minX <= this.chamber.maxX()
        && maxX >= this.chamber.minX()
        && minZ <= this.chamber.maxZ()
        && maxZ >= this.chamber.minZ()
        && minY <= this.chamber.maxY() + 2
        && maxY >= this.chamber.minY() - 2;
  }

  public BoundingBox bounds() {
    return this.chamber == null ? null : this.chamber.bounds();
  }

  public record Chamber(int minX, int minY, int minZ, int width, int height, int depth, int facing, long seed) {
    public Chamber {
      // Vertically the chamber must span minY 8 through 349, so its top stays at least 8 below y
      // 384.
      if (width != 79 || depth != 73 || height != 27 || facing < 0 || facing > 3
          || Math.abs((long) minX) > 29_999_000L || Math.abs((long) minZ) > 29_999_000L
          || width % 2 == 0 || depth % 2 == 0
          || minY < 8 || minY + height > 384 - 8) {
        throw new IllegalArgumentException("Invalid mineral sanctuary geometry");
      }
    }

    public int maxX() { return this.minX + this.width - 1; }
    public int maxY() { return this.minY + this.height - 1; }
    public int maxZ() { return this.minZ + this.depth - 1; }
    /**
     * With the fixed sizes, width/2 is 39 and depth/2 is 36, which is the middle column of each
     * odd span.
     */
    public int centerX() { return this.minX + this.width / 2; }
    public int centerZ() { return this.minZ + this.depth / 2; }
    /**
     * The shift floor-divides by 16, negative coordinates included.
     */
    public int startChunkX() { return this.centerX() >> 4; }
    public int startChunkZ() { return this.centerZ() >> 4; }

    public BoundingBox bounds() {
      return new BoundingBox(this.minX, this.minY, this.minZ, this.maxX(), this.maxY(), this.maxZ());
    }

    public BlockPos locator() {
      return new BlockPos(this.centerX(), this.minY + 4, this.centerZ());
    }

    // Normalized distance from the centre, with a seeded wobble so the outline is not a plain ellipse.
    public double radius(int x, int z) {
      // With width 79 this is (x - 39) / 38.5, so local x 39 gives 0 and x 0 gives about -1.01.
      double nx = (x - (this.width / 2.0) + 0.5) / ((this.width / 2.0) - 1.0);
      double nz = (z - (this.depth / 2.0) + 0.5) / ((this.depth / 2.0) - 1.0);
      double angle = Math.atan2(nz, nx);
      // Bits 12 to 21 of the seed choose a phase in [0, 2π).
      double phase = ((this.seed >>> 12) & 1023L) / 1024.0 * Math.PI * 2.0;
      // The divisor ranges from 0.78 to 0.98, so the edge where radius reaches 1 wobbles between
      // those fractions of the half-axes.
      return Math.hypot(nx, nz) / (0.88 + 0.065 * Math.sin(angle * 3.0 + phase) + 0.035 * Math.cos(angle * 7.0 - phase));
    }

    public boolean footprint(int x, int z) { return this.radius(x, z) <= 1.0; }

    public int floor(int x, int z) {
      if (this.centralFloor(x, z)) return 2;
      // Chebyshev distance beyond the 39×39 central square, so it is at least 1 here. For example,
      // a radius of 0.7 with a value of 6 gives floor 2 + min(6, 2) = 4.
      int rectangular = Math.max(Math.abs(x - this.width / 2), Math.abs(z - this.depth / 2)) - 19;
      return 2 + Math.min(rectangular, (int) Math.floor(Math.max(0.0, this.radius(x, z) - 0.40) * 7.0));
    }

    public int ceiling(int x, int z) {
      double r = Math.min(1.0, this.radius(x, z));
      // The ceiling falls from 23 at the centre to 10 at radius 1 and is never less than 5 above
      // the floor.
      return Math.max(this.floor(x, z) + 5, (int) Math.round(this.height - 4 - r * r * (this.height - 14)));
    }

    public boolean pillar(int x, int z) {
      // The pattern repeats every 17 in x and 15 in z. A pillar is a 3×3 column block centred at
      // local (40, 38) and its repeats, skipped inside the central square and beyond radius 0.85.
      int px = Math.floorMod(x - this.width / 2 + 7, 17) - 8;
      int pz = Math.floorMod(z - this.depth / 2 + 5, 15) - 7;
      return !this.centralFloor(x, z) && this.radius(x, z) < 0.85 && px * px + pz * pz <= 3;
    }

    public boolean centralFloor(int x, int z) {
      return Math.abs(x - this.width / 2) <= 19 && Math.abs(z - this.depth / 2) <= 19;
    }

    public boolean accessFootprint(int x, int z) {
      // Facing 0 takes the low-z half, 1 the high-x half, 2 the high-z half and any other value
      // the low-x half, each as a 9-wide strip through the centre.
      return switch (this.facing) {
        case 0 -> z <= this.depth / 2 && Math.abs(x - this.width / 2) <= 4;
        case 1 -> x >= this.width / 2 && Math.abs(z - this.depth / 2) <= 4;
        case 2 -> z >= this.depth / 2 && Math.abs(x - this.width / 2) <= 4;
        default -> x <= this.width / 2 && Math.abs(z - this.depth / 2) <= 4;
      };
    }

    public boolean portal(int x, int y, int z) {
      int axis = this.facing % 2 == 0 ? z : x;
      int lateral = this.facing % 2 == 0 ? x - this.width / 2 : z - this.depth / 2;
      // The bend is -2 to 2 and shifts with the seed's low three bits, so the tunnel is 5 wide
      // around a wavy line and spans floor+1 to floor+5.
      int bend = (int) Math.round(Math.sin(axis * 0.13 + (this.seed & 7L)) * 2.0);
      return this.accessFootprint(x, z) && Math.abs(lateral - bend) <= 2
          && y > this.floor(x, z) && y <= this.floor(x, z) + 5;
    }

    public boolean writes(int x, int y, int z) {
      // && binds tighter than ||, so the floor limit applies only to the access strip, while
      // footprint and portal columns are not limited by it.
      return this.footprint(x, z) || this.portal(x, y, z) || this.accessFootprint(x, z) && y <= this.floor(x, z);
    }
  }
}
