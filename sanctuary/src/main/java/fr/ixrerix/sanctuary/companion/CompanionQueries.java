/*
 * Answers a companion's information abilities on the server: scanning blocks and mobs, tracking
 * which species and tropical-fish variants a player has seen, and giving short-lived hints. Most
 * public queries check everything up front and return a CompanionActions.Prepared, either a
 * refusal reason or a deferred action that sends markers when it is committed. Species knowledge
 * is kept as strings in the record's notes map, under "seen_mobs" and "seen_fish_v1", and it gates
 * several scans. The only mutable state here is INSPECTIONS, which the silverfish dwell timer in
 * inspect uses.
 */
package fr.ixrerix.sanctuary.companion;

import fr.ixrerix.sanctuary.cosmetics.FamiliarEntity;
import fr.ixrerix.sanctuary.mixin.CompanionParrotAccess;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.fish.TropicalFish;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.zombie.ZombifiedPiglin;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.DiodeBlock;
import net.minecraft.world.level.block.FarmlandBlock;
import net.minecraft.world.level.block.InfestedBlock;
import net.minecraft.world.level.block.RedstoneWireBlock;
import net.minecraft.world.level.block.SweetBerryBushBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** Server-side information and scanning queries for companions. */
public final class CompanionQueries {
    /**
     * The block a player is looking at for dwell-based inspection, with the player's tickCount
     * when the gaze first settled on it.
     */
    private record Inspection(BlockPos pos, int since){}
    /**
     * Weakly keyed by player, so entries do not stop disconnected players from being collected; it
     * is only touched by inspect.
     */
    private static final java.util.Map<ServerPlayer, Inspection> INSPECTIONS = new java.util.WeakHashMap<>();
    private CompanionQueries(){}

    public static void share(ServerPlayer p, Vec3 at, int color, int ticks, String label){
        // Each ally gets the marker only if that ally passes the "probe" permission at the marked
        // block, so the permission check is per viewer.
        for(ServerPlayer q: CompanionWorld.allies(p,16,4,true)) if(CompanionWorld.permitted(q,BlockPos.containing(at),"probe")) CompanionService.marker(q,at,color,ticks,label);
    }

    public static ItemEntity aimedItem(ServerPlayer p,int range){
        Vec3 start=p.getEyePosition(),end=start.add(p.getLookAngle().scale(range));
        // Candidates come from a box inflated by range, then are cut to a true sphere with
        // range*range, and the item box is inflated by 0.3 so the look ray need not hit the item
        // exactly. The nearest match wins, and the result is null when nothing is hit.
        return p.level().getEntitiesOfClass(ItemEntity.class,p.getBoundingBox().inflate(range),e->CompanionWork.free(p,e)&&e.distanceToSqr(p)<=range*range&&e.getBoundingBox().inflate(.3).clip(start,end).isPresent()).stream().min(Comparator.comparingDouble(p::distanceToSqr)).orElse(null);
    }

    public static void observeSpecies(ServerPlayer p){
        var record=CompanionService.record(p); if(record==null)return;
        LivingEntity entity=CompanionWorld.aimed(p,12,e->e instanceof Mob); if(entity==null)return;
        // Familiar entities count as the species of their spawn egg rather than as their own
        // entity type.
        EntityType<?> type=entity instanceof FamiliarEntity f&&f.egg().getItem() instanceof SpawnEggItem?SpawnEggItem.getType(f.egg()):entity.getType();
        // Only ids that CompanionType recognises are recorded, so aiming at any other mob changes
        // nothing.
        String id=BuiltInRegistries.ENTITY_TYPE.getKey(type).getPath(); if(CompanionType.find(id)==null)return;
        record=discoverSpecies(record,java.util.List.of(id));
        if(entity instanceof TropicalFish f){var variants=fishVariants(record);variants.set(fishVariant(f));record=record.note("seen_fish_v1",java.util.Base64.getEncoder().encodeToString(variants.toByteArray()));}
        // Records are compared before saving, so looking again at an already-seen mob causes no
        // write.
        if(!record.equals(CompanionService.record(p))) CompanionService.save(p,record);
    }

    public static CompanionRecord discoverSpecies(CompanionRecord record,java.util.Collection<String>ids){
        // Splitting "" yields a single empty entry, which is removed. The TreeSet keeps ids sorted
        // and unique, and addAll reports whether anything new arrived: with notes "cow,pig" and
        // ids [bee], the note becomes "bee,cow,pig"; with [cow], the same record is returned.
        var seen=new java.util.TreeSet<>(java.util.Arrays.asList(record.notes().getOrDefault("seen_mobs","").split(","))); seen.remove(""); return seen.addAll(ids)?record.note("seen_mobs",String.join(",",seen)):record;
    }

    private static int fishVariant(TropicalFish f){
        // Packs the fish's pattern and two colour ids into one bit index. For example, a packed id
        // of 257 gives (1*2+1)*256 = 768, and base colour 2 with pattern colour 5 adds 32+5,
        // giving 805.
        int p=f.getPattern().getPackedId(); return(((p>>>8)*2+(p&1))*256)+f.getBaseColor().getId()*16+f.getPatternColor().getId();
    }

    private static java.util.BitSet fishVariants(CompanionRecord record){
        // Malformed Base64 falls back to an empty set instead of failing. A missing note decodes
        // to zero bytes, which is also an empty set.
        try{return java.util.BitSet.valueOf(java.util.Base64.getDecoder().decode(record.notes().getOrDefault("seen_fish_v1","")));}catch(IllegalArgumentException ignored){return new java.util.BitSet();}
    }

    public static boolean known(ServerPlayer p,Entity e){
        // A tropical fish is known only if its exact variant bit is set, not merely its species.
        if(e instanceof TropicalFish f){var r=CompanionService.record(p);return r!=null&&fishVariants(r).get(fishVariant(f));}
        // Unlike observeSpecies, this uses the entity's own type, so a familiar is checked under
        // its real type rather than its egg's type.
        var r=CompanionService.record(p); return r!=null&&java.util.Arrays.asList(r.notes().getOrDefault("seen_mobs","").split(",")).contains(BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).getPath());
    }

    public static CompanionActions.Prepared sonar(ServerPlayer p,int radius,int count,int ticks){
        // Targets are chosen when the action is prepared. Committing only sends the markers, so
        // the positions used are those current at commit time.
        List<LivingEntity>targets=CompanionWorld.targets(p,radius,count,e->!e.isInvisible(),false);
        if(targets.isEmpty())return CompanionActions.Prepared.no("no_target");
        return CompanionActions.Prepared.yes(()->targets.forEach(e->share(p,e.getBoundingBox().getCenter(),-4213522,ticks,"presence")));
    }

    public static CompanionActions.Prepared blocks(ServerPlayer p,int radius,int count,int ticks,String label,Predicate<BlockState>filter){
        // Caches CompanionWorld.known per block type for this scan, so it runs at most once per
        // distinct block. Because the filter is tested first, it is only asked for blocks that
        // already match.
        var known=new HashMap<Block,Boolean>();
        List<BlockPos>found=CompanionWorld.scan(p,radius,count,pos->{BlockState s=p.level().getBlockState(pos);return filter.test(s)&&known.computeIfAbsent(s.getBlock(),b->CompanionWorld.known(p,b));});
        if(found.isEmpty())return CompanionActions.Prepared.no("no_target");
        return CompanionActions.Prepared.yes(()->found.forEach(pos->share(p,Vec3.atCenterOf(pos),-8396883,ticks,label)));
    }

    /**
     * Melons and pumpkins always count as ripe. Crops need their maximum age, and sweet berry
     * bushes need age 3.
     */
    private static boolean ripe(BlockState s){return s.getBlock() instanceof CropBlock c&&c.isMaxAge(s)||s.is(Blocks.MELON)||s.is(Blocks.PUMPKIN)||s.is(Blocks.SWEET_BERRY_BUSH)&&s.getValue(SweetBerryBushBlock.AGE)==3;}

    public static CompanionActions.Prepared forage(ServerPlayer p){return blocks(p,16,3,200,"harvest",s->ripe(s)||s.is(BlockTags.LOGS)||s.is(BlockTags.FLOWERS));}

    public static CompanionActions.Prepared archaeology(ServerPlayer p){return blocks(p,24,4,240,"archaeology",s->ripe(s)||s.is(BlockTags.LOGS)||s.is(BlockTags.FLOWERS)||s.is(Blocks.SUSPICIOUS_SAND)||s.is(Blocks.SUSPICIOUS_GRAVEL));}

    public static CompanionActions.Prepared bank(ServerPlayer p){
        // Accepts a position that is safe to stand on and has water in at least one horizontal
        // neighbour. hasChunkAt keeps the fluid check from reaching into unloaded chunks. With a
        // count of 1, at most one bank is marked.
        List<BlockPos>found=CompanionWorld.scan(p,16,1,pos->{Vec3 at=Vec3.atBottomCenterOf(pos);if(!CompanionWorld.safe(p,at,true))return false;for(Direction d:Direction.Plane.HORIZONTAL){BlockPos n=pos.relative(d);if(p.level().hasChunkAt(n)&&p.level().getFluidState(n).is(FluidTags.WATER))return true;}return false;});
        if(found.isEmpty())return CompanionActions.Prepared.no("no_target");
        return CompanionActions.Prepared.yes(()->share(p,Vec3.atBottomCenterOf(found.getFirst()),-8139030,200,"bank"));
    }

    private static boolean coral(BlockState s){return s.is(BlockTags.CORALS)||s.is(BlockTags.CORAL_BLOCKS)||s.is(Blocks.SEAGRASS)||s.is(Blocks.TALL_SEAGRASS);}

    public static CompanionActions.Prepared reef(ServerPlayer p){
        CompanionActions.Prepared hint=blocks(p,16,3,200,"reef",CompanionQueries::coral);
        // Only tropical fish whose exact variant the player has already seen are counted.
        List<LivingEntity>fish=CompanionWorld.targets(p,16,3,e->e.getType()==EntityTypes.TROPICAL_FISH&&known(p,e),false);
        if(!hint.success()&&fish.isEmpty())return hint;
        // Coral markers take priority. Fish markers are sent only when the coral scan found
        // nothing, and they go to this player alone rather than to allies.
        return CompanionActions.Prepared.yes(()->{hint.commit().run();if(!hint.success())fish.forEach(e->CompanionService.marker(p,e.position(),-1460365,200,"reef"));});
    }

    // Strongest signal reaching the position or emitted by its block in any direction.
    private static int signal(ServerPlayer p,BlockPos pos){BlockState s=p.level().getBlockState(pos);int value=p.level().getBestNeighborSignal(pos);for(Direction d:Direction.values())value=Math.max(value,s.getSignal(p.level(),pos,d));return value;}

    /**
     * Counts redstone components as well as blocks that redstone drives, such as lamps, pistons,
     * dispensers and droppers.
     */
    private static boolean redstone(BlockState s){return s.isSignalSource()||s.getBlock() instanceof RedstoneWireBlock||s.getBlock() instanceof DiodeBlock||s.is(Blocks.REDSTONE_LAMP)||s.is(Blocks.PISTON)||s.is(Blocks.STICKY_PISTON)||s.is(Blocks.DISPENSER)||s.is(Blocks.DROPPER);}

    public static CompanionActions.Prepared circuit(ServerPlayer p){
        // The flood fill may only start from an aimed block that passes the redstone test.
        BlockHitResult hit=CompanionWorld.block(p,p.blockInteractionRange(),false); if(hit==null||!redstone(p.level().getBlockState(hit.getBlockPos())))return CompanionActions.Prepared.no("need_circuit");
        var queue=new ArrayDeque<BlockPos>();var seen=new java.util.HashSet<BlockPos>();var found=new ArrayList<BlockPos>();queue.add(hit.getBlockPos());
        // Breadth-first flood fill over all six neighbours. It stops after 512 visited positions
        // or 32 found components, and it skips anything more than 8 blocks from the start (distSqr
        // above 64), anything without the "probe" permission, and any non-redstone block.
        // Duplicate queue entries are filtered by the seen set.
        while(!queue.isEmpty()&&seen.size()<512&&found.size()<32){BlockPos at=queue.removeFirst();if(!seen.add(at)||at.distSqr(hit.getBlockPos())>64||!CompanionWorld.permitted(p,at,"probe")||!redstone(p.level().getBlockState(at)))continue;found.add(at);for(Direction d:Direction.values())queue.add(at.relative(d));}
        // Signal strength is read at commit time, and each marker's label carries the number, for
        // example "signal:15".
        return CompanionActions.Prepared.yes(()->found.forEach(at->{int s=signal(p,at);CompanionService.marker(p,Vec3.atCenterOf(at),s>0?-38303:-7829351,200,"signal:"+s);}));
    }

    public static CompanionActions.Prepared beacon(ServerPlayer p){
        ItemEntity moving=aimedItem(p,8);
        // With a glow squid equipped, an aimed dropped item is tracked instead of a block.
        if(moving!=null&&CompanionService.equipped(p)==CompanionType.GLOW_SQUID){
            List<ServerPlayer>readers=CompanionWorld.allies(p,16,4,true);
            // Readers are fixed when the action is prepared. The step lasts up to 400 ticks and
            // stops early if the item dies or changes level. It refreshes at ages 1, 11, 21 and so
            // on, and each 12-tick marker outlasts the 10-tick gap, so the marker stays
            // continuous. Level, zone eligibility and permission are rechecked per reader on every
            // refresh.
            return CompanionActions.Prepared.yes(()->CompanionFlight.add(p,new CompanionFlight.Step(){int age;public boolean tick(){if(++age>400||!moving.isAlive()||moving.level()!=p.level())return false;if(age%10==1)for(ServerPlayer q:readers)if(q.level()==p.level()&&CompanionZones.eligible(p,q)&&CompanionWorld.permitted(q,moving.blockPosition(),"probe"))CompanionService.marker(q,moving.position(),-6621708,12,"beacon");return true;}}));
        }
        BlockHitResult hit=CompanionWorld.block(p,8,true); if(hit==null)return CompanionActions.Prepared.no("no_target");
        // Pushes the point 0.05 out along the face normal so the marker sits just outside the
        // surface. A hit on an upward face at y=64.0 is placed at 64.05.
        Vec3 position=hit.getLocation().add(hit.getDirection().getStepX()*0.05,hit.getDirection().getStepY()*0.05,hit.getDirection().getStepZ()*0.05);
        return CompanionActions.Prepared.yes(()->{for(ServerPlayer q:CompanionWorld.allies(p,16,4,true))CompanionService.marker(q,position,-6621708,400,"beacon");});
    }

    public static CompanionActions.Prepared cavity(ServerPlayer p){
        BlockHitResult hit=CompanionWorld.block(p,p.blockInteractionRange(),false); if(hit==null)return CompanionActions.Prepared.no("no_target");
        BlockPos origin=hit.getBlockPos();Direction direction=hit.getDirection().getOpposite();boolean empty=false;
        // Checks the two blocks behind the struck block, away from the player. If the north face
        // of a block at z=10 is hit, z=11 and z=12 are examined. Any refused position aborts the
        // whole action, and a single air block is enough.
        for(int i=1;i<=2;i++){BlockPos at=origin.relative(direction,i);if(!CompanionWorld.permitted(p,at,"cavity"))return CompanionActions.Prepared.no("refused");empty|=p.level().getBlockState(at).isAir();}
        if(!empty)return CompanionActions.Prepared.no("no_cavity");
        return CompanionActions.Prepared.yes(()->share(p,hit.getLocation(),-4741226,160,"cavity"));
    }

    public static void inspect(ServerPlayer p,CompanionType type){
        // Tropical fish inspection works only underwater. It marks at most 8 free items within 6
        // blocks and returns before any block inspection.
        if(type==CompanionType.TROPICAL_FISH){if(p.isUnderWater())for(ItemEntity e:p.level().getEntitiesOfClass(ItemEntity.class,p.getBoundingBox().inflate(6),x->CompanionWork.free(p,x)).stream().limit(8).toList())CompanionService.marker(p,e.position(),-1460365,12,"cargo");return;}
        BlockHitResult hit=CompanionWorld.block(p,p.blockInteractionRange(),false);
        // Looking at nothing resets the silverfish dwell timer.
        if(hit==null){INSPECTIONS.remove(p);return;}
        BlockPos pos=hit.getBlockPos();BlockState state=p.level().getBlockState(pos);
        // Counts empty slots, and counts slots holding the same item and components as the offhand
        // when the offhand is not empty. A chest with 27 slots, 10 empty and 4 matching, shows
        // "cargo:10/27 · 4".
        if(type==CompanionType.COPPER_GOLEM){Container c=CompanionGestures.container(p,pos);if(c!=null){int free=0,matching=0;for(int i=0;i<c.getContainerSize();i++)if(c.getItem(i).isEmpty())free++;else if(!p.getOffhandItem().isEmpty()&&ItemStack.isSameItemSameComponents(c.getItem(i),p.getOffhandItem()))matching++;CompanionService.marker(p,hit.getLocation(),-25754,12,"cargo:"+free+"/"+c.getContainerSize()+" · "+matching);}}
        // Previews the cell next to the struck face, where a held block item would be placed.
        if((type==CompanionType.ENDERMAN||type==CompanionType.VEX)&&p.getMainHandItem().getItem() instanceof BlockItem)CompanionService.marker(p,Vec3.atCenterOf(pos.relative(hit.getDirection())),-6636114,12,"placement");
        // A new position restarts the timer. The marker appears only after 40 ticks of looking at
        // the same block, and only for infested or overworld base stone.
        if(type==CompanionType.SILVERFISH){Inspection old=INSPECTIONS.get(p);if(old==null||!old.pos().equals(pos))INSPECTIONS.put(p,new Inspection(pos,p.tickCount));else if(p.tickCount-old.since()>=40&&(state.getBlock() instanceof InfestedBlock||state.is(BlockTags.BASE_STONE_OVERWORLD)))CompanionService.marker(p,hit.getLocation(),-4741226,12,state.getBlock() instanceof InfestedBlock?"infested":"stone");}
        if(type==CompanionType.SNIFFER&&CompanionWorld.known(p,state.getBlock())&&(state.getBlock() instanceof CropBlock||state.is(Blocks.PITCHER_CROP)||state.is(Blocks.SUGAR_CANE)||state.is(Blocks.BAMBOO_SAPLING))){
            // Conditions are checked in priority order: light below 9, then whether the plant can
            // survive where it is, then farmland with moisture 0 beneath it. Only when all of
            // these pass is the plant reported as ready to grow.
            String condition=p.level().getRawBrightness(pos,0)<9?"need_light":!state.canSurvive(p.level(),pos)?"need_soil":p.level().getBlockState(pos.below()).is(Blocks.FARMLAND)&&p.level().getBlockState(pos.below()).getValue(FarmlandBlock.MOISTURE)==0?"need_water_growth":"growth_ready";
            CompanionService.marker(p,hit.getLocation(),-5382005,12,condition);
        }
    }

    public static void alert(ServerPlayer p,CompanionType type){
        // Rate limit shared across all alert types: after an alert fires, nothing more fires until
        // now() passes nextAlert.
        CompanionService.Runtime runtime=CompanionService.runtime(p); if(CompanionService.now()<runtime.nextAlert)return;
        Entity target=null;
        if(type==CompanionType.ZOMBIFIED_PIGLIN)target=CompanionWorld.targets(p,8,1,e->e instanceof ZombifiedPiglin z&&z.getTarget()!=null,true).stream().findFirst().orElse(null);
        else if(type==CompanionType.CREEPER)target=p.level().getEntities(p,p.getBoundingBox().inflate(8),e->(e instanceof PrimedTnt||e instanceof Creeper c&&c.getSwellDir()>0)&&e.distanceToSqr(p)<=64&&CompanionWorld.visible(p,e)).stream().findFirst().orElse(null);
        else{List<LivingEntity>found=CompanionWorld.targets(p,type==CompanionType.WARDEN?8:10,1,e->CompanionWorld.enemy(p,e)&&(type==CompanionType.WARDEN?!e.isCrouching()&&e.getDeltaMovement().lengthSqr()>0.002:!(e instanceof Player)&&known(p,e)),type!=CompanionType.WARDEN);if(!found.isEmpty())target=found.getFirst();}
        if(target==null)return;
        // The cooldown is set only once a target exists, so failed searches do not delay the next
        // alert.
        runtime.nextAlert=CompanionService.now()+5000;CompanionService.marker(p,target.getBoundingBox().getCenter(),-1006228,30,"presence");
        // The sound is sent only to this player. Warden mode plays a heartbeat, creeper and
        // zombified piglin modes play the creeper priming sound, and every other type plays the
        // imitation that CompanionParrotAccess gives for the target's type.
        p.connection.send(new ClientboundSoundPacket(Holder.direct(type==CompanionType.WARDEN?SoundEvents.WARDEN_HEARTBEAT:type!=CompanionType.CREEPER&&type!=CompanionType.ZOMBIFIED_PIGLIN?CompanionParrotAccess.sanctuary$imitated(target.getType()):SoundEvents.CREEPER_PRIMED),SoundSource.PLAYERS,p.getX(),p.getY(),p.getZ(),.5F,1,p.getRandom().nextLong()));
        // Warden mode adds a second marker 1.5 blocks from the player's eyes, pointing toward the
        // target.
        if(type==CompanionType.WARDEN)CompanionService.marker(p,p.getEyePosition().add(target.position().subtract(p.position()).normalize().scale(1.5)),-9589067,30,"presence");
    }

}
