/*
 * Validates and holds a set of floating build sites, each described in rotated local coordinates,
 * together with the chunk columns they reserve. The Site constructor rejects out-of-range
 * geometry, and its helpers map local coordinates to the world through facing. Each site claims
 * the chunks under its bounds plus, when it has a waterfall, a column from the world bottom to the
 * water source. The plan constructor checks the mix of kinds, unique ids and disjoint claims, then
 * stores the claims as packed chunk longs that ownsChunk, conflicts and protects query.
 */
package fr.ixrerix.sanctuary.worldgen.aerial;

import fr.ixrerix.sanctuary.expansion.ExpansionIsland;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/** Ensemble valide de sites aeriens et des chunks qu'ils reservent. */
public final class AerialPlan24 {
    /**
     * Top slice of a mineral islet's height left for vegetation; rockHeight subtracts it, so a
     * height of 28 leaves 20 blocks of rock.
     */
    public static final int VEGETATION_HEADROOM = 8;
    /**
     * Half-width of the waterfall column, so that column spans 2*7+1 = 15 blocks on both X and Z.
     */
    public static final int WATERFALL_SPREAD = 7;

    public enum Kind {
        MERCHANT_PROVISIONS,
        MERCHANT_TOOLS,
        MINERAL_ISLET,
        NATURAL_ISLET
    }

    public static final AerialPlan24 EMPTY = new AerialPlan24(List.of());

    /**
     * Site aerien. width/depth sont des dimensions locales ; facing les
     * tourne dans le monde.
     */
    public record Site(
        String id,
        Kind kind,
        int minX,
        int minY,
        int minZ,
        int width,
        int height,
        int depth,
        int facing,
        long seed,
        int shoreX,
        int shoreY,
        int shoreZ,
        boolean waterfall) {

        /**
         * Coordinates are widened to long before Math.abs, because Math.abs(Integer.MIN_VALUE)
         * stays negative and would otherwise pass the range test.
         */
        public Site {
            if (id == null || !id.matches("[a-z][a-z0-9_]{0,47}") || kind == null
                || facing < 0 || facing > 3 || Math.abs((long) minX) > 2_048L
                || Math.abs((long) minZ) > 2_048L || Math.abs((long) shoreX) > 1_024L
                || Math.abs((long) shoreZ) > 1_024L || shoreY < 1 || shoreY > 383
                || minY < 32 || height < 8
                || height > (kind == Kind.NATURAL_ISLET ? 110 : 43)
                || minY + height > (kind == Kind.NATURAL_ISLET ? 430 : 350)
                || width < 7 || width > (kind == Kind.NATURAL_ISLET ? 136 : 64)
                || depth < 7 || depth > (kind == Kind.NATURAL_ISLET ? 136 : 64)
                || waterfall && kind != Kind.MINERAL_ISLET) {
                throw new IllegalArgumentException("Invalid aerial site geometry");
            }
            // Kind-specific templates: both merchant kinds must be exactly 11 by 28 by 18, and a
            // mineral islet must be at least 40 by 40 by 28.
            if (kind == Kind.MINERAL_ISLET && (width < 40 || depth < 40 || height < 28)
                || (kind == Kind.MERCHANT_PROVISIONS || kind == Kind.MERCHANT_TOOLS)
                && (width != 11 || depth != 28 || height != 18)) {
                throw new IllegalArgumentException("Aerial site differs from its version24 gabarit");
            }
            // Odd facings are quarter turns that swap the axes: width 11, depth 28 and facing 1
            // give a 28-wide, 11-deep footprint, centred at minX + 13.5 and minZ + 5.
            int worldWidth = facing % 2 == 0 ? width : depth;
            int worldDepth = facing % 2 == 0 ? depth : width;
            double cx = minX + (worldWidth - 1) / 2.0;
            double cz = minZ + (worldDepth - 1) / 2.0;
            // The shore distance is measured from the footprint centre, not from the corner, in
            // the horizontal plane only.
            if (Math.hypot(cx - shoreX, cz - shoreZ) > 512.0) {
                throw new IllegalArgumentException(
                    "Aerial site is farther than512 blocks from its shore witness");
            }
        }

        public int worldWidth() {
            return facing % 2 == 0 ? width : depth;
        }

        public int worldDepth() {
            return facing % 2 == 0 ? depth : width;
        }

        /** Hauteur du roc, sans la marge de vegetation. */
        public int rockHeight() {
            if (kind != Kind.MINERAL_ISLET) {
                throw new IllegalStateException("Only mineral islets have a rock height");
            }
            return height - VEGETATION_HEADROOM;
        }

        public int maxX() {
            return minX + worldWidth() - 1;
        }

        public int maxY() {
            return minY + height - 1;
        }

        public int maxZ() {
            return minZ + worldDepth() - 1;
        }

        /**
         * Facing counts quarter turns; with facing 2 and width 11, local x 0 lands on minX + 10,
         * so local coordinates always stay inside the world bounds.
         */
        public int worldX(int x, int z) {
            return minX + switch (facing) {
                case 0 -> x;
                case 1 -> depth - 1 - z;
                case 2 -> width - 1 - x;
                default -> z;
            };
        }

        public int worldZ(int x, int z) {
            return minZ + switch (facing) {
                case 0 -> z;
                case 1 -> x;
                case 2 -> depth - 1 - z;
                default -> width - 1 - x;
            };
        }

        public BoundingBox bounds() {
            return new BoundingBox(minX, minY, minZ, maxX(), maxY(), maxZ());
        }

        /**
         * The start chunk is the chunk that holds the footprint middle; >> 4 floors, so minX -20
         * with world width 28 gives -6 >> 4 = -1.
         */
        public int startChunkX() {
            return (minX + worldWidth() / 2) >> 4;
        }

        public int startChunkZ() {
            return (minZ + worldDepth() / 2) >> 4;
        }

        public BlockPos locator() {
            return AerialGeometry24.entry(this);
        }

        public boolean merchant() {
            return kind == Kind.MERCHANT_PROVISIONS || kind == Kind.MERCHANT_TOOLS;
        }

        /**
         * Colonne reservee a la cascade, du fond du monde jusqu'a sa source.
         */
        public BoundingBox waterfallClaimBounds() {
            if (!waterfall) {
                throw new IllegalStateException("This site has no waterfall");
            }
            // Local point (width / 2, -1) lies one block outside the local z = 0 edge, centred on
            // the width, so the column sits against that side after rotation.
            int x = worldX(width / 2, -1);
            int z = worldZ(width / 2, -1);
            return new BoundingBox(x - WATERFALL_SPREAD, 0, z - WATERFALL_SPREAD,
                x + WATERFALL_SPREAD, AerialGeometry24.waterfallSource(this).getY(),
                z + WATERFALL_SPREAD);
        }

        public List<ChunkPos> claimedChunks() {
            // A linked set drops chunks shared by the bounds and the waterfall column while
            // keeping a stable order.
            LinkedHashSet<ChunkPos> result = new LinkedHashSet<>();
            addChunks(bounds(), result);
            if (waterfall) {
                addChunks(waterfallClaimBounds(), result);
            }
            return List.copyOf(result);
        }

        public boolean ownsChunk(int x, int z) {
            return includesChunk(bounds(), x, z)
                || waterfall && includesChunk(waterfallClaimBounds(), x, z);
        }

        public boolean mayWrite(BlockPos pos) {
            return bounds().isInside(pos)
                || waterfall && waterfallClaimBounds().isInside(pos);
        }

        /**
         * Chunk ranges are inclusive on both ends, matching addChunks.
         */
        private static boolean includesChunk(BoundingBox bounds, int x, int z) {
            return x >= bounds.minX() >> 4 && x <= bounds.maxX() >> 4
                && z >= bounds.minZ() >> 4 && z <= bounds.maxZ() >> 4;
        }

        private static void addChunks(BoundingBox bounds, Set<ChunkPos> output) {
            for (int x = bounds.minX() >> 4; x <= bounds.maxX() >> 4; x++) {
                for (int z = bounds.minZ() >> 4; z <= bounds.maxZ() >> 4; z++) {
                    output.add(new ChunkPos(x, z));
                }
            }
        }
    }

    private final List<Site> sites;
    private final Set<Long> claims;

    public AerialPlan24(List<Site> sites) {
        this.sites = List.copyOf(sites);
        // Plan historique (deux ilots mineraux, une seule cascade) ou plan
        // d'ilots naturels sans cascade ; toujours exactement deux marchands.
        boolean legacy = sites.size() == 4
            && sites.stream().filter(site -> site.kind() == Kind.MINERAL_ISLET).count() == 2L
            && sites.stream().filter(Site::waterfall).count() == 1L;
        // With the merchant counts checked below, the two non-natural sites of a natural plan must
        // be the two merchants.
        boolean natural = (sites.size() == 4 || sites.size() == 5)
            && sites.stream()
                .filter(site -> site.kind() == Kind.NATURAL_ISLET).count() == sites.size() - 2
            && sites.stream().noneMatch(Site::waterfall);
        // An empty list passes every check, which lets EMPTY exist.
        if (!sites.isEmpty() && (!legacy && !natural
            || sites.stream().filter(site -> site.kind() == Kind.MERCHANT_PROVISIONS).count() != 1L
            || sites.stream().filter(site -> site.kind() == Kind.MERCHANT_TOOLS).count() != 1L)) {
            throw new IllegalArgumentException("Incomplete aerial sites");
        }
        HashSet<String> ids = new HashSet<>();
        HashSet<Long> columns = new HashSet<>();
        // A site's own chunks are already deduplicated, so a clash here can only come from two
        // different sites.
        for (Site site : sites) {
            if (!ids.add(site.id())) {
                throw new IllegalArgumentException("Duplicate aerial site");
            }
            for (ChunkPos chunk : site.claimedChunks()) {
                if (!columns.add(chunk.pack())) {
                    throw new IllegalArgumentException("Overlapping aerial claims");
                }
            }
        }
        // The cap counts distinct chunk columns across the whole plan.
        if (columns.size() > 512) {
            throw new IllegalArgumentException("Aerial claims exceed their finite budget");
        }
        this.claims = Set.copyOf(columns);
    }

    public List<Site> sites() {
        return this.sites;
    }

    public boolean isEmpty() {
        return this.sites.isEmpty();
    }

    public Set<Long> claimsChunks() {
        return this.claims;
    }

    /**
     * Each start chunk lies inside its own site's bounds and claims are disjoint, so this list
     * holds at most one site.
     */
    public List<Site> atStartChunk(int x, int z) {
        return this.sites.stream()
            .filter(site -> site.startChunkX() == x && site.startChunkZ() == z).toList();
    }

    public boolean ownsChunk(int x, int z) {
        return this.claims.contains(ChunkPos.pack(x, z));
    }

    public boolean conflicts(ExpansionIsland island) {
        // The origin island never conflicts; for other islands this scans every claimed chunk,
        // stopping at the first shared one.
        if (island.origin()) {
            return false;
        }
        for (long packed : this.claims) {
            ChunkPos chunk = ChunkPos.unpack(packed);
            if (island.ownsChunk(chunk.x(), chunk.z())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Merchant and mineral sites protect their full bounds plus any waterfall column, the same
     * area mayWrite allows.
     */
    public boolean protects(BlockPos pos) {
        return this.sites.stream().anyMatch(site ->
            site.kind() == Kind.NATURAL_ISLET
            // Ilot naturel : seuls les abords du coffre sont proteges.
                ? AerialGeometry24.chest(site).distManhattan(pos) <= 2
                : site.mayWrite(pos));
    }
}
