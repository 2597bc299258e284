/*
 * Plans at most one underground network for one circular island. Candidate access sites on a
 * spiral are tried with several drop depths and egress directions, and the first access shaft and
 * expansion hall that pass the terrain checks are accepted; a sewer and a poolroom wing may then
 * be hung off the hall. A Probe wraps the terrain: it clips queries to the island disc, caches
 * surface heights, counts samples against fixed budgets and tallies rejection reasons. The result
 * is returned as a Plan and logged with those tallies.
 */
package fr.ixrerix.sanctuary.worldgen.city;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** Undercroft network grammar, planned independently within a single island. */
public final class LostCityUnderground22 {
    /**
     * Budgets: exceeding either the cached column count or the counted terrain queries throws
     * BudgetExceeded.
     */
    public static final int MAX_COLUMNS = 6_000, MAX_SAMPLES = 420_000;
    /**
     * Direction index 0..3 steps -z, +x, +z, -x; the opposite of d is (d+2)&3, and openings are
     * bitmasks of 1<<d.
     */
    private static final int[] DX = {0, 1, 0, -1}, DZ = {-1, 0, 1, 0};
    public interface Terrain extends LostCityUnderground16.Terrain { int surfaceY(int x, int z); }
    /**
     * Used only to unwind the search from deep inside a probe call; plan catches it.
     */
    private static final class BudgetExceeded extends RuntimeException { private static final long serialVersionUID = 1L; }
    private static final class Probe {
        final Terrain terrain; final int cx, cz; final double radius;
        final Map<Long, Integer> columns = new HashMap<>(); final Map<String, Integer> rejections = new LinkedHashMap<>();
        int samples;
        /**
         * The usable disc is four blocks inside half the diameter, e.g. 512 gives radius 252.
         */
        Probe(Terrain terrain, int cx, int cz, int diameter) { this.terrain=terrain; this.cx=cx; this.cz=cz; radius=diameter/2.0-4; }
        /**
         * The check runs before the increment, so at most MAX_SAMPLES queries are counted.
         */
        void count() { if (samples >= MAX_SAMPLES) throw new BudgetExceeded(); samples++; }
        boolean owns(int x, int z) { return Math.hypot((double) x-cx,(double) z-cz) <= radius && terrain.owns(x,z); }
        int surface(int x, int z) {
            if (!owns(x,z)) return -1;
            // The mask keeps z's sign bits out of x's half of the key. Cache hits cost no sample.
            // Returns -1 for unowned columns, which callers read as outside.
            long key = ((long) x << 32 ^ z & 0xFFFFFFFFL); Integer y = columns.get(key); if (y != null) return y;
            // Only misses are bounded, so already cached columns stay readable after the cap.
            if (columns.size() >= MAX_COLUMNS) throw new BudgetExceeded();
            count(); y = terrain.surfaceY(x,z); columns.put(key,y); return y;
        }
        /**
         * Both voxel queries fetch the surface first, so each also caches its column; outside the
         * island or the y range, solid reads false and protectedAt reads true, making such cells
         * blocking.
         */
        boolean solid(int x,int y,int z){ if (y < 1 || y > 383 || surface(x,z) < 0) return false; count(); return terrain.solid(x,y,z); }
        boolean protectedAt(int x,int y,int z){ if (y < 1 || y > 383 || surface(x,z) < 0) return true; count(); return terrain.protectedAt(x,y,z); }
        /**
         * LinkedHashMap keeps reasons in first-seen order for the log line.
         */
        void reject(String reason){ rejections.merge(reason,1,Integer::sum); }
        int rejectHeight(String reason){ reject(reason); return -1; }
    }
    private LostCityUnderground22(){}
    public static LostCityUnderground16.Plan plan(long seed, int cx, int cz, int diameter, Terrain terrain) {
        if (!java.util.List.of(512,724,1024).contains(diameter)) throw new IllegalArgumentException("Unsupported undercroft island size");
        Probe probe = new Probe(terrain,cx,cz,diameter); java.util.List<LostCityUnderground16.Module> accepted = null; long acceptedSeed = seed;
        try {
            for (int attempt = 0; attempt < 40; attempt++) {
                // Golden-angle spiral of candidate access sites around the island centre.
                double theta = (mix(seed ^ 0x22A11L) >>> 11) * (Math.PI*2) * 0x1.0p-53 + attempt * 2.399963229728653;
                // Attempt 0 is the centre; attempts 1–8 sit at 0.09·diameter, 9–20 at 0.18, 21–39
                // at 0.28, e.g. diameter 1024 at attempt 5 gives about 92 blocks.
                double fraction = attempt == 0 ? 0 : diameter * (attempt < 9 ? .09 : attempt < 21 ? .18 : .28);
                int x = cx + (int) Math.round(Math.cos(theta)*fraction), z = cz + (int) Math.round(Math.sin(theta)*fraction);
                int top = accessHeight(x,z,probe); if (top < 0) continue;
                // Drops go from shallow to deep, and any drop leaving the floor below 24 is
                // skipped.
                for (int drop : new int[]{22,32,46,62,86,110}) {
                    int floor = top-drop; if (floor < 24) continue; long networkSeed = mix(seed ^ ((long) x << 32) ^ z ^ drop);
                    for (int k = 0; k < 4; k++) {
                        // Four egress directions are tried from networkSeed mod 4, e.g. a residue
                        // of 3 tries 3, 0, 1, 2.
                        int egress = Math.floorMod(networkSeed + k,4);
                        LostCityUnderground16.Module access = new LostCityUnderground16.Module(LostCityUnderground16.Kind.ACCESS,x-3,floor-1,z-3,7,drop+4,7,1<<egress,networkSeed,java.util.List.of());
                        LostCityUnderground16.Module hall = attached(access, LostCityUnderground16.Kind.EXPANSION_HALL, egress, mix(networkSeed+1));
                        // The cheap coarse test on the hall runs before the full voxel
                        // certification of the access shaft.
                        if (!coarse(hall,probe)) continue;
                        java.util.ArrayList<LostCityUnderground16.Module> modules = new java.util.ArrayList<>();
                        access = certify(access,probe); if (access == null) continue; modules.add(access);
                        // Index 0 is the access shaft; on success the list holds access, hall and
                        // passage.
                        if (attach(modules,0,hall,egress,probe)) { accepted = modules; acceptedSeed = networkSeed; break; }
                    }
                    if (accepted != null) break;
                }
                if (accepted != null) break;
            }
        } catch (BudgetExceeded refused) { probe.reject("required-search-budget"); }
        if (accepted != null) try {
            // The access shaft carries only its egress bit, so the lowest set bit recovers egress.
            int egress = Integer.numberOfTrailingZeros(accepted.getFirst().openings());
            // The sewer is tried on the two sides at right angles to egress, (egress+1)&3 first,
            // and stops at the first that fits.
            for (int direction : new int[]{egress+1&3,egress+3&3}) {
                if (attach(accepted,1,attached(accepted.get(1),LostCityUnderground16.Kind.SEWER,direction,mix(acceptedSeed+2)),direction,probe)) break;
            }
            // The poolroom is tried only with budget headroom left; it continues in the egress
            // direction from the hall at index 1.
            if (probe.samples < 350_000 && probe.columns.size() < 4_100) attach(accepted,1,attached(accepted.get(1),LostCityUnderground16.Kind.POOLROOM,egress,mix(acceptedSeed+3)),egress,probe);
        } catch (BudgetExceeded ignored) { probe.reject("optional-wing-budget"); }
        // The network is keyed by the chunk holding the access centre (block coordinate shifted
        // right by 4).
        var networks = accepted == null ? java.util.List.<LostCityUnderground16.Network>of() : java.util.List.of(new LostCityUnderground16.Network(accepted.getFirst().centerX()>>4,accepted.getFirst().centerZ()>>4,acceptedSeed,accepted));
        System.getLogger(LostCityUnderground22.class.getName()).log(System.Logger.Level.INFO,"Independent undercroft22 seed="+seed+" networks="+networks.size()+" columns="+probe.columns.size()+" samples="+probe.samples+" kinds="+(accepted==null?java.util.List.of():accepted.stream().map(LostCityUnderground16.Module::kind).toList())+" admission="+probe.rejections);
        return new LostCityUnderground16.Plan(networks,probe.samples);
    }
    private static int accessHeight(int cx,int cz,Probe p){
        int low = 384, high = -1;
        for (int z=cz-3; z<=cz+3; z++) for (int x=cx-3; x<=cx+3; x++) {
            // All 49 columns of the 7×7 footprint need a surface between 64 and 365 that is solid
            // and unprotected.
            int top=p.surface(x,z); if (top < 64 || top > 365 || !p.solid(x,top,z) || p.protectedAt(x,top,z)) return p.rejectHeight("dry-access");
            // Relief above 2 rejects, e.g. tops 70 and 73 in one footprint.
            low=Math.min(low,top); high=Math.max(high,top); if (high-low > 2) return p.rejectHeight("access-relief");
        }
        // The highest surface in the footprint is returned as the shaft top.
        return high;
    }
    private static LostCityUnderground16.Module attached(LostCityUnderground16.Module parent, LostCityUnderground16.Kind kind, int direction, long seed) {
        // Poolroom 57×31×13, expansion hall 25×25×10, any other kind 9×9×7.
        int width=kind == LostCityUnderground16.Kind.POOLROOM ? 57 : kind == LostCityUnderground16.Kind.EXPANSION_HALL ? 25 : 9;
        int depth=kind == LostCityUnderground16.Kind.POOLROOM ? 31 : width;
        int height=kind == LostCityUnderground16.Kind.POOLROOM ? 13 : kind == LostCityUnderground16.Kind.EXPANSION_HALL ? 10 : 7;
        // Centre spacing is the two half-extents along the travel axis plus an 8-block gap, e.g. a
        // hall off the 7-wide shaft sits 3+12+8 = 23 blocks away.
        int offset = (DX[direction] == 0 ? parent.depth()/2 + depth/2 : parent.width()/2+width/2)+8;
        int x=parent.centerX()+DX[direction]*offset, z=parent.centerZ()+DZ[direction]*offset;
        // A poolroom starts 5 below the parent floor, others 1 below; its single opening faces
        // back toward the parent.
        return new LostCityUnderground16.Module(kind,x-width/2,parent.floorY()-(kind == LostCityUnderground16.Kind.POOLROOM ? 5 : 1),z-depth/2,width,height,depth,1<<(direction+2&3),seed,java.util.List.of());
    }
    private static boolean attach(java.util.List<LostCityUnderground16.Module> modules,int parentIndex,LostCityUnderground16.Module room,int direction,Probe p){
        // The passage is centred on the parent's axis and starts just past whichever of parent or
        // room lies on the low side of the gap.
        LostCityUnderground16.Module parent=modules.get(parentIndex); int x=DX[direction] == 0 ? parent.centerX()-2 : direction == 1 ? parent.maxX()+1 : room.maxX()+1;
        int z=DZ[direction] == 0 ? parent.centerZ()-2 : direction == 2 ? parent.maxZ()+1 : room.maxZ()+1;
        LostCityUnderground16.Module passage = new LostCityUnderground16.Module(LostCityUnderground16.Kind.PASSAGE,x,parent.floorY()-1,z,DX[direction]==0?5:7,6,DZ[direction]==0?5:7,1<<direction|1<<(direction+2&3),mix(room.seed()),java.util.List.of());
        // Box overlap against every placed module is checked before any terrain is sampled.
        for (var old : modules) if (overlaps(room,old) || overlaps(passage,old)) { p.reject("wing-collision"); return false; }
        if (!coarse(room,p) || !coarse(passage,p)) return false;
        room=certify(room,p); if (room == null) return false; passage=certify(passage,p); if (passage == null) return false;
        // Supports of the new room and passage must not conflict with each other or with any
        // existing module.
        if (LostCityUnderground16.supportConflict(room,passage)) return false;
        for (var old : modules) if (LostCityUnderground16.supportConflict(room,old) || LostCityUnderground16.supportConflict(passage,old)) return false;
        // The parent is rebuilt with the new opening bit, keeping its kind, bounds, seed and
        // supports.
        modules.set(parentIndex,new LostCityUnderground16.Module(parent.kind(),parent.minX(),parent.minY(),parent.minZ(),parent.width(),parent.height(),parent.depth(),parent.openings()|1<<direction,parent.seed(),parent.supports()));
        modules.add(room); modules.add(passage); return true;
    }
    private static boolean overlaps(LostCityUnderground16.Module a,LostCityUnderground16.Module b){return a.minX()<=b.maxX()&&a.maxX()>=b.minX()&&a.minZ()<=b.maxZ()&&a.maxZ()>=b.minZ()&&a.boundsMinY()<=b.boundsMaxY()&&a.boundsMaxY()>=b.boundsMinY();}
    /**
     * Samples 3×3 columns (min, centre, max) at 3 heights, 27 probes; any unowned column or
     * protected cell rejects, and fewer than 5 solid probes fails.
     */
    private static boolean coarse(LostCityUnderground16.Module m,Probe p){int solid=0;for(int x:new int[]{m.minX(),m.centerX(),m.maxX()})for(int z:new int[]{m.minZ(),m.centerZ(),m.maxZ()}){if(!p.owns(x,z)){p.reject("outside-island");return false;}for(int y:new int[]{m.minY(),m.floorY()+2,m.maxY()}){if(p.protectedAt(x,y,z)){p.reject("coarse-protected");return false;}if(p.solid(x,y,z))solid++;}}if(solid<5){p.reject("coarse-rock");return false;}return true;}
    /**
     * Every lattice point needs an anchor (spacing 8 for halls and poolrooms, 3 otherwise), then
     * every voxel is scanned; rock must fill at least 50% for access and 20% otherwise, e.g. 1000
     * cells need 500 solid for access.
     */
    private static LostCityUnderground16.Module certify(LostCityUnderground16.Module m,Probe p){java.util.ArrayList<LostCityUnderground16.Support>supports=new java.util.ArrayList<>();int step=m.kind()==LostCityUnderground16.Kind.EXPANSION_HALL||m.kind()==LostCityUnderground16.Kind.POOLROOM?8:3;for(int z:lattice(m.minZ(),m.maxZ(),step))for(int x:lattice(m.minX(),m.maxX(),step)){var support=support(m,x,z,p);if(support==null){p.reject("no-short-anchor");return null;}supports.add(support);}int solid=0,count=0;for(int z=m.minZ();z<=m.maxZ();z++)for(int x=m.minX();x<=m.maxX();x++){if(!p.owns(x,z)){p.reject("outside-island");return null;}for(int y=m.minY();y<=m.maxY();y++){if(p.protectedAt(x,y,z)){p.reject("protected-volume");return null;}if(p.solid(x,y,z))solid++;count++;}}if(solid*100L<count*(m.kind()==LostCityUnderground16.Kind.ACCESS?50:20)){p.reject("insufficient-rock");return null;}return new LostCityUnderground16.Module(m.kind(),m.minX(),m.minY(),m.minZ(),m.width(),m.height(),m.depth(),m.openings(),m.seed(),supports);}
    /**
     * Looks up to 8 blocks below for two stacked solid cells to stand a pillar on, then up to 8
     * above to hang a chain; a protected cell or the y limit ends each search.
     */
    private static LostCityUnderground16.Support support(LostCityUnderground16.Module m,int x,int z,Probe p){for(int d=1;d<=8;d++){int y=m.minY()-d;if(y<2||p.protectedAt(x,y,z))break;if(p.solid(x,y,z)&&p.solid(x,y-1,z)&&!p.protectedAt(x,y-1,z))return new LostCityUnderground16.Support(LostCityUnderground16.Type.PILLAR,x,y,z,m.minY()-1);}for(int d=1;d<=8;d++){int y=m.maxY()+d;if(y>381||p.protectedAt(x,y,z))break;if(p.solid(x,y,z)&&p.solid(x,y+1,z)&&!p.protectedAt(x,y+1,z))return new LostCityUnderground16.Support(LostCityUnderground16.Type.CHAIN,x,m.maxY()+1,z,y);}return null;}
    /**
     * Both ends are always included, e.g. 0 to 10 with step 3 gives 0, 3, 6, 9, 10.
     */
    private static java.util.List<Integer> lattice(int min,int max,int step){java.util.ArrayList<Integer>r=new java.util.ArrayList<>();for(int n=min;n<=max;n+=step)r.add(n);if(r.getLast()!=max)r.add(max);return r;}
    // SplitMix64-style finalizer.
    private static long mix(long v){v=(v^(v>>>30))*-4658895280553007687L;v=(v^(v>>>27))*-7723592293110705685L;return v^(v>>>31);}
}
