/*
 * Cuts short stone channels from the edge of river, lake and pond water to nearby open ground, one
 * channel per chosen edge cell. Candidate cells are ordered, then each is tried in four directions
 * until a short probe reaches ground the sampler reports at or below zero. Each accepted channel
 * becomes new cells, an OUTLET feature and a spill record, and all of them are overlaid on the
 * input plan in a single call at the end.
 */
package fr.ixrerix.sanctuary.worldgen;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/** Natural overflow outlets cut through the banks of rivers, lakes and ponds. */
public final class BankOutlets30 {
    private static final int[][] DIR={{1,0},{-1,0},{0,1},{0,-1}}; private BankOutlets30(){}
    public static PopulationHydrology.Plan openBanks(long seed, PopulationHydrology.Plan water, PopulationHydrology.Sampler sampler, int maximum) {
        LinkedHashMap<Long,PopulationHydrology.Cell> cuts=new LinkedHashMap<>();
        ArrayList<PopulationHydrology.Feature> features=new ArrayList<>();
        ArrayList<PopulationHydrology.Spill> spills=new ArrayList<>();
        ArrayList<PopulationHydrology.Point> mouths=new ArrayList<>();
        HashMap<Long,PopulationHydrology.Kind> kinds=new HashMap<>();
        water.features().forEach(f->kinds.put(f.id(),f.kind()));
        // Rivers come first, then a seed-dependent hash of the position, with x and z breaking
        // ties so the order is repeatable for a given seed.
        List<PopulationHydrology.Cell> candidates = water.cells().stream()
            .filter(PopulationHydrology.Cell::hasWater)
            .filter(c -> Set.of(PopulationHydrology.Kind.RIVER, PopulationHydrology.Kind.LAKE, PopulationHydrology.Kind.POND).contains(kinds.get(c.featureId())))
            .sorted(Comparator.comparingInt((PopulationHydrology.Cell c) -> kinds.get(c.featureId()) == PopulationHydrology.Kind.RIVER ? 0 : 1)
                .thenComparingLong(c -> mix(seed ^ key(c.x(), c.z())))
                .thenComparingInt(PopulationHydrology.Cell::x)
                .thenComparingInt(PopulationHydrology.Cell::z))
            .toList();
        for(PopulationHydrology.Cell wet:candidates){
            if(mouths.size()>=maximum) break;
            // A new outlet must start at least 48 blocks from every accepted outlet mouth.
            if(mouths.stream().anyMatch(p->Math.hypot(p.x()-wet.x(),p.z()-wet.z())<48)) continue;
            for(int[] d:DIR){
                PopulationHydrology.Cell adjacent=water.cellAt(wet.x()+d[0],wet.z()+d[1]);
                // Only directions facing a missing or dry neighbour are tried, so a channel leaves
                // the water body instead of running through it.
                if(adjacent!=null&&adjacent.hasWater()) continue;
                int reach=0;
                for(int n=1;n<=5;n++){
                    int px=wet.x()+d[0]*n,pz=wet.z()+d[1]*n;
                    // The probe stops at the first step, up to five, where the samples at the
                    // water level, 3 below and 6 below are all at or below zero. If no step
                    // qualifies, this direction is skipped.
                    if(sampler.sample(px,wet.waterY(),pz)<=0&&sampler.sample(px,wet.waterY()-3,pz)<=0&&sampler.sample(px,wet.waterY()-6,pz)<=0){reach=n;break;}
                }
                if(reach==0) continue;
                // The low bits come from mouths.size(), so each outlet accepted in this call gets
                // a different id.
                long id=0x310000000L+((mix(seed)&0xfffffffL)*16)+mouths.size();
                LinkedHashMap<Long,PopulationHydrology.Cell> local=new LinkedHashMap<>();
                boolean conflict=false;
                for(int n=1;n<=reach;n++)for(int side=-1;side<=1;side++){
                    // Each step adds the cell on the axis plus one cell to either side of it,
                    // giving a channel three cells wide.
                    int px=wet.x()+d[0]*n+d[1]*side,pz=wet.z()+d[1]*n-d[0]*side;
                    PopulationHydrology.Cell old=water.cellAt(px,pz); if(old!=null&&old.hasWater()){conflict=true;continue;}
                    // The fourth argument falls by one for every three steps: n=1 or 2 gives
                    // waterY-1, and n=3 to 5 gives waterY-2.
                    local.put(key(px,pz),new PopulationHydrology.Cell(px,pz,-1,wet.waterY()-1-n/3,wet.waterY()+2,PopulationHydrology.ShoreMaterial.STONE,id,0));
                }
                // A channel is dropped whole if it overlaps any wet cell or leaves the range -255
                // to 254, so nothing is committed by halves.
                if(conflict||local.values().stream().anyMatch(c->c.x()<-255||c.x()>254||c.z()<-255||c.z()>254)) continue;
                cuts.putAll(local);
                features.add(feature(id,PopulationHydrology.Kind.OUTLET,local.values(),List.of()));
                mouths.add(new PopulationHydrology.Point(wet.x(),wet.z()));
                PopulationHydrology.Position source=new PopulationHydrology.Position(wet.x(),wet.waterY(),wet.z());
                PopulationHydrology.Position outlet=new PopulationHydrology.Position(wet.x()+d[0]*reach,wet.waterY()-reach/3,wet.z()+d[1]*reach);
                // The box spans both ends with 3 blocks of margin on x and z, and runs from y 0 to
                // 3 above the water.
                PopulationHydrology.FlowBounds bounds=new PopulationHydrology.FlowBounds(Math.min(source.x(),outlet.x())-3,0,Math.min(source.z(),outlet.z())-3,Math.max(source.x(),outlet.x())+3,wet.waterY()+3,Math.max(source.z(),outlet.z())+3);
                spills.add(new PopulationHydrology.Spill(id,wet.featureId(),-1L,source,outlet,List.of(source,outlet),bounds));
                // Stops after the first accepted direction, so each candidate cell yields at most
                // one outlet.
                break;
            }
        }
        return water.overlay30(PopulationHydrology.additional30(cuts,features,spills,0,0));
    }
    private static PopulationHydrology.Feature feature(long id,PopulationHydrology.Kind kind,Collection<PopulationHydrology.Cell>cells,List<PopulationHydrology.Point>path){
        // The bounds cover every given cell, while the water level and count come only from cells
        // that report water. The level taken is that of the last such cell.
        int x0=Integer.MAX_VALUE,z0=x0,x1=Integer.MIN_VALUE,z1=x1,water=-1,count=0;
        for(var c:cells){x0=Math.min(x0,c.x());z0=Math.min(z0,c.z());x1=Math.max(x1,c.x());z1=Math.max(z1,c.z());if(c.hasWater()){water=c.waterY();count++;}}
        return new PopulationHydrology.Feature(id,kind,water,path,count,new PopulationHydrology.Bounds(x0,z0,x1,z1));
    }
    /**
     * key packs x into the high 32 bits and z into the low 32; mix is the SplitMix64 finalizer.
     */
    private static long key(int x,int z){return((long)x<<32)^(z&0xffffffffL);} private static long mix(long n){n=(n^(n>>>30))*0xbf58476d1ce4e5b9L;n=(n^(n>>>27))*0x94d049bb133111ebL;return n^(n>>>31);}
}
