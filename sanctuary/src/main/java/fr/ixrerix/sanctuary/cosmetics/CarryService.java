package fr.ixrerix.sanctuary.cosmetics;

import fr.ixrerix.sanctuary.SanctuaryMod;
import fr.ixrerix.sanctuary.boats.BoatPassengerInteractions;
import fr.ixrerix.sanctuary.boats.FlightMotors;
import fr.ixrerix.sanctuary.progression.LyingService;
import fr.ixrerix.sanctuary.progression.ProgressEffects;
import fr.ixrerix.sanctuary.progression.ProgressionService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentSyncPredicate;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Carrying on the vanilla passenger chain: shift-interacting a player or a carriable animal seats the rider on the carrier's head. Carriers slow down
 *  with their load (never below 25 % speed), shift-interacting a carried rider drops it, and stacks that clip into blocks are resolved every tick. */
public final class CarryService {

    private CarryService() {}

    /** The marker attachment: "this passenger is being carried". */
    public static final AttachmentType<Boolean> CARRIED = AttachmentRegistry.create(SanctuaryMod.id("carried"), b -> b
            .syncWith(ByteBufCodecs.BOOL, AttachmentSyncPredicate.all()));
    public static final double SLOWDOWN = 0.25;
    public static final int GROUP_FALL_SIZE = 4;
    /** Lowest speed multiplier while carrying. */
    public static final double MINIMUM_SPEED = 0.25;
    private static final Identifier SPEED = SanctuaryMod.id("carrying_speed");

    public static boolean marked(Entity e) { return e.getAttachedOrElse(CARRIED, false); }

    /** A marked passenger whose vehicle is a player. */
    public static boolean carried(Entity e) { return marked(e) && e.getVehicle() instanceof Player; }

    /** Whether a player has any carried passenger. */
    public static boolean carrying(Entity e) { return e instanceof Player && e.getPassengers().stream().anyMatch(CarryService::carried); }

    /** Two members of one carried stack, or a familiar and an entity on the same vehicle chain that aren't aboard a boat together, must not target
     *  each other. */
    public static boolean pair(Entity a, Entity b) {
        if (a == null || b == null || a == b) return false;
        return ((carried(a) || carried(b)) && root(a) == root(b)) || (
                (a instanceof FamiliarEntity || b instanceof FamiliarEntity) && a.getRootVehicle() == b.getRootVehicle()
                && !BoatPassengerInteractions.aboardTogether(a, b) && !BoatPassengerInteractions.aboardTogether(b, a));
    }

    /**
     * Follows carried links down to the lowest entity that isn't carried itself.
     */
    private static Entity root(Entity e) {
        while (carried(e)) e = e.getVehicle();
        return e;
    }

    /** The player's sole passenger, if it is carried. */
    private static Entity passenger(Entity e) {
        // Only a single carried passenger counts; a second passenger of any kind breaks the chain.
        return e instanceof Player && e.getPassengers().size() == 1 && carried(e.getFirstPassenger()) ? e.getFirstPassenger() : null;
    }

    /** Flight-motor mounts, familiars, animals and passive mobs can be carried. */
    public static boolean animal(Entity e) {
        if (FlightMotors.kind(e) != null) return true;
        if (e instanceof FamiliarEntity || e instanceof Animal) return true;
        // Non-Animal mobs count only in passive spawn categories.
        return e instanceof Mob && switch (e.getType().getCategory()) {
            case CREATURE, AMBIENT, AXOLOTLS, WATER_CREATURE, WATER_AMBIENT, UNDERGROUND_WATER_CREATURE -> true;
            default -> false;
        };
    }

    public static void register() {
        PayloadTypeRegistry.serverboundPlay().register(Drop.TYPE, Drop.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(Drop.TYPE, (p, c) ->
                c.server().execute(() -> {
                    if (active(c.player()))
                        for (Entity e : List.copyOf(c.player().getPassengers()))
                            if (carried(e)) release(e, true);
                }));

        UseEntityCallback.EVENT.register((player, level, hand, target, hit) -> {
            if (!player.isShiftKeyDown() || player.isSpectator() || hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
            if (!(target instanceof Player) && !animal(target)) return InteractionResult.PASS;
            // On the client, SUCCESS only when progress effects exist, so the hand swings; the
            // server decides the real outcome.
            if (level.isClientSide()) return ProgressEffects.get(player) != null ? InteractionResult.SUCCESS : InteractionResult.PASS;
            if (!(player instanceof ServerPlayer sp) || !active(sp)) return InteractionResult.PASS;
            boolean done = interact(sp, target);
            // Returns SUCCESS even on failure, so the shift-interaction is consumed after showing
            // the message.
            if (!done) sp.sendOverlayMessage(Component.translatable("sanctuary.carry.unavailable"));
            return InteractionResult.SUCCESS;
        });

        // members of a carried pair can't attack each other
        AttackEntityCallback.EVENT.register((player, level, hand, target, hit) ->
                pair(player, target) ? InteractionResult.FAIL : InteractionResult.PASS);

        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // The loop iterates over a copy because release() removes entries from RIDES.
            for (Entity e : new ArrayList<>(RIDES.keySet())) {
                Ride s = RIDES.get(e);
                // RIDES is static and shared, so only entries whose carrier belongs to this server
                // are handled.
                if (s == null || s.carrier.level().getServer() != server) continue;
                ServerPlayer carrier = s.carrier;
                if (e instanceof FamiliarEntity f && FamiliarSize.colossal(f.egg())) { release(e, true); continue; }
                // Any broken link, meaning a lost marker, changed vehicle, death, inactivity, a
                // level change or an invalid chain below, drops the rider.
                if (!carried(e) || e.getVehicle() != carrier || !e.isAlive() || !active(carrier) || e.level() != carrier.level()
                        || !validCarrierChain(carrier)) { release(e, true); continue; }
                // A carried player can dismount only after releasing shift once; this stops the
                // shift used to climb on from dismounting at once.
                if (e instanceof Player p && !p.isShiftKeyDown()) s.releasedShift = true; // the rider let go of shift since pickup
                // carried mobs stop pathing and targeting
                if (e instanceof Mob m) { m.getNavigation().stop(); m.setTarget(null); }
            }
            resolveCollisions(server);
            for (ServerPlayer p : server.getPlayerList().getPlayers()) { speed(p); CarryGlide.tick(p); }
        });

        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            for (Entity e : new ArrayList<>(RIDES.keySet()))
                if (e.level().getServer() == server) release(e, true);
        });
        ServerEntityEvents.ENTITY_UNLOAD.register((e, world) -> {
            // Unloading drops the rider without searching for a landing spot.
            if (marked(e)) release(e, false);
            if (e instanceof ServerPlayer sp) detach(sp);
        });
    }

    private static boolean active(ServerPlayer p) {
        ProgressionService.Session s = ProgressionService.session(p.level().getServer());
        return s != null && s.healthy && ProgressEffects.get(p) != null && p.isAlive() && !p.isSpectator();
    }

    /** Every carrier down the chain must be active, awake, not fall-flying and not lying; the chain ends on the ground or in a living boat. */
    private static boolean validCarrierChain(ServerPlayer carrier) {
        Entity s = carrier;
        // Each player link must be active, awake, not fall-flying and not lying. A non-player link
        // ends the loop as invalid.
        while (s instanceof ServerPlayer sp && active(sp) && !sp.isSleeping() && !sp.isFallFlying() && !LyingService.active(sp)) {
            if (!s.isPassenger()) return true;
            // A boat at the bottom of the chain is valid as long as it is alive.
            if (s.getVehicle() instanceof AbstractBoat b) return b.isAlive();
            if (!carried(s)) return false;
            s = s.getVehicle();
        }
        return false;
    }

    /** Shift-interaction: drops a carried rider, mounts a colossal familiar, climbs onto a player or picks up an animal. */
    public static boolean interact(ServerPlayer actor, Entity target) {
        if (!active(actor) || target.level() != actor.level() || !target.isAlive()
                || !actor.isWithinEntityInteractionRange(target, 0.0) || !actor.hasLineOfSight(target)) return false;
        // Shift-interacting one's own rider drops only that rider, one at a time.
        if (carried(target) && target.getVehicle() == actor) return release(target, true); // one-at-a-time shift-off
        if (target instanceof FamiliarEntity f && FamiliarSize.colossal(f.egg())) return f.mount(actor); // colossal familiars carry the actor instead

        ServerPlayer carrier; Entity rider;
        if (target instanceof ServerPlayer sp) { carrier = sp; rider = actor; }
        else if (animal(target)) { carrier = actor; rider = target; }
        else return false;
        // root(carrier) == rider rejects mounting something that is already below the carrier in
        // its own stack. A familiar may only be carried by its owner.
        if (!validCarrierChain(carrier) || carrier.isVehicle() || rider.isPassenger() || root(carrier) == rider
                || (rider instanceof ServerPlayer rp && !validCarrierChain(rp)) || (rider instanceof FamiliarEntity f2 && f2.owner() != actor)) return false;
        if (!roomStack(carrier, rider, head(carrier, rider))) return false;
        // undo the marker if the ride is refused
        rider.setAttached(CARRIED, true);
        Ride s = new Ride(carrier, rider);
        RIDES.put(rider, s);
        // Forced mounting can still fail; both the map entry and the marker are rolled back so no
        // stale carry remains.
        if (!rider.startRiding(carrier, true, true)) { RIDES.remove(rider); rider.removeAttached(CARRIED); return false; }
        // Seats are set before the passengers packet is sent, so the client sees correct heights.
        positionStack(carrier); // proper layer heights before the client mirror
        carrier.connection.send(new ClientboundSetPassengersPacket(carrier));
        refreshBelow(carrier);
        return true;
    }

    /** Where a rider sits on the carrier: top of the carrier's box (lowered while an unseated carrier crouches), minus a player rider's seat offset. */
    public static Vec3 head(Player p, Entity rider) {
        return p.position().add(0, headOffset(p, rider, carried(p)), 0);
    }
    private static double headOffset(Player p, Entity rider, boolean stacked) {
        double scale = p.getScale();
        // Standing player height and seat offsets are in blocks at scale 1. All three are
        // multiplied by the matching entity's scale.
        double h = 1.8759374999999998;
        // The crouch drop applies only to a carrier that is not itself carried; stacked carriers
        // keep the full height.
        if (!stacked && p.isCrouching()) h -= 0.37109375;
        double seat = rider instanceof Player r ? 0.7040624999999999 * r.getScale() : 0.0;
        return h * scale - seat;
    }

    private static boolean room(ServerPlayer carrier, Entity rider, Vec3 at) {
        ServerLevel level = carrier.level();
        AABB box = (rider instanceof Player ? rider.getDimensions(Pose.STANDING).makeBoundingBox(at)
                : rider.getBoundingBox().move(at.subtract(rider.position()))).deflate(0.02);
        if (!level.getWorldBorder().isWithinBounds(box) || box.minY < level.getMinY() || box.maxY > level.getMaxY()) return false;
        // only loaded chunks count as room
        for (int cx = (int) Math.floor(box.minX) >> 4; cx <= (int) Math.floor(box.maxX) >> 4; cx++)
            for (int cz = (int) Math.floor(box.minZ) >> 4; cz <= (int) Math.floor(box.maxZ) >> 4; cz++)
                if (!level.getChunkSource().hasChunk(cx, cz)) return false;
        return level.noBlockCollision(rider, box);
    }

    /** Whether the rider and everything stacked on it fit when the rider is placed at the given spot; any dead, inactive or foreign link fails. */
    private static boolean roomStack(ServerPlayer carrier, Entity root, Vec3 at) {
        Entity e = root;
        while (true) {
            if (e.level() != carrier.level() || !e.isAlive() || !room(carrier, e, at)) return false;
            if (e instanceof ServerPlayer sp && (!active(sp) || sp.isSleeping() || sp.isFallFlying() || LyingService.active(sp))) return false;
            if (!e.isVehicle()) return true;
            Entity next = passenger(e);
            // A carrier with a passenger that isn't tracked as carried can't be moved as a stack.
            if (next == null) return false; // a passenger that isn't carried
            // Each higher layer starts from the layer below it plus that carrier's head offset.
            at = at.add(0, headOffset((Player) e, next, true), 0);
            e = next;
        }
    }

    /** Snaps every carried link of the stack to its seat. */
    private static void positionStack(Entity base) {
        // passenger(base) is called after base moves up, so the walk climbs one layer per step and
        // stops at the first untracked link.
        for (Entity next = passenger(base); next != null; next = passenger(base))
            { base.positionRider(next); base = next; }
    }

    /** Per stack, the lowest carried rider without room is released; the rider above it moves down onto that rider's carrier when the stack holds fewer
     *  than four players and there is room for it. */
    private static void resolveCollisions(MinecraftServer server) {
        // A LinkedHashMap keeps stacks in the order they were first found, so resolution order is
        // stable within a tick.
        Map<Entity, Entity> base = new LinkedHashMap<>();
        for (Entity e : new ArrayList<>(RIDES.keySet())) {
            Ride s = RIDES.get(e);
            if (s == null || s.carrier.level().getServer() != server || !carried(e)) continue;
            if (room(s.carrier, e, head(s.carrier, e))) continue;
            Entity root = root(e);
            Entity known = base.get(root);
            // Keeps only the lowest colliding rider per root, so each stack is resolved once per
            // tick.
            if (known == null || e.getY() < known.getY()) base.put(root, e);
        }
        for (var en : base.entrySet()) {
            Entity top = en.getValue();
            Ride s = RIDES.get(top);
            if (s == null) continue; // already released
            int size = 0;
            // Counts only players between the root and the top of the stack. Four or more players,
            // or no room above, drops the rider instead of shifting it down.
            for (Entity hop = en.getKey(); hop != null; hop = passenger(hop)) if (hop instanceof Player) size++;
            Entity upper = passenger(top);
            ServerPlayer carrier = s.carrier;
            if (size >= GROUP_FALL_SIZE || upper == null || !roomStack(carrier, upper, head(carrier, upper))) { release(top, true); continue; }
            // move the upper rider onto the carrier, restoring its old ride if that is refused
            Ride keep = RIDES.get(upper);
            // Takes the upper rider off before top is released; otherwise release would re-seat it
            // on top with positionStack.
            upper.stopRiding();
            removed(upper);
            release(top, true);
            upper.setAttached(CARRIED, true);
            RIDES.put(upper, new Ride(carrier, upper));
            // If the carrier refuses the upper rider, it goes back on its old Ride and onto top.
            // Top has already been released, so it is now uncarried.
            if (!upper.startRiding(carrier, true, true)) { removed(upper); if (keep != null) { upper.setAttached(CARRIED, true); RIDES.put(upper, keep); upper.startRiding(top, true, true); } }
            positionStack(carrier);
            refreshBelow(carrier);
            carrier.connection.send(new ClientboundSetPassengersPacket(carrier));
        }
    }

    /** A carried player may dismount only once it has let go of shift since pickup; untracked entities always may. */
    public static boolean mayDismount(Player p) { Ride s = RIDES.get(p); return s == null || s.releasedShift; }

    /** Clears tracking and the marker when a carried rider leaves its carrier, and refreshes the carriers below. */
    public static void removed(Entity e) {
        Ride s = RIDES.remove(e);
        e.removeAttached(CARRIED);
        if (s != null) { refreshBelow(s.carrier); s.carrier.connection.send(new ClientboundSetPassengersPacket(s.carrier)); }
    }

    /** One carried passenger lands: on a free spot with ground below near the carrier, else at its pickup spot, else where dismounting leaves it. */
    public static boolean release(Entity e, boolean place) {
        Ride s = RIDES.get(e);
        if (s == null) { e.removeAttached(CARRIED); return false; }
        Vec3 landing = null;
        ServerPlayer p = s.carrier;
        if (place && e.level() == p.level()) {
            // rings around the carrier, nearest first
            for (int ring = 1; ring <= 3 && landing == null; ring++)
                for (int dy : new int[] {0, 1, -1, 2, -2}) {
                    for (int dx = -ring; dx <= ring && landing == null; dx++)
                        for (int dz = -ring; dz <= ring; dz++) {
                            // Visits only the edge of each square ring. dy is tried level first,
                            // then alternately up and down.
                            if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) continue;
                            Vec3 at = new Vec3(p.getX() + dx, p.getY() + dy + 0.02, p.getZ() + dz);
                            // Requires a block collision 0.15 below the spot, so the rider lands
                            // on ground rather than in the air.
                            if (roomStack(p, e, at) && !p.level().noBlockCollision(e, e.getBoundingBox().move(at.subtract(e.position())).move(0, -0.15, 0)))
                                { landing = at; break; }
                        }
                }
            // otherwise the pickup spot, if it is still close to the carrier
            if (landing == null && roomStack(p, e, s.pickup) && s.pickup.distanceToSqr(p.position()) < 144) landing = s.pickup;
        }
        e.stopRiding();
        removed(e);
        // Teleports only after removed(), because the stack and tracking must be cleared first.
        if (landing != null) { e.teleportTo(landing.x, landing.y, landing.z); e.setDeltaMovement(Vec3.ZERO); }
        positionStack(e); // re-seat whatever the rider still carries
        return true;
    }

    /** Drops everything the player carries, gets the player off its own carrier and resets its speed. */
    public static void detach(ServerPlayer p) {
        for (Entity e : List.copyOf(p.getPassengers())) if (carried(e)) release(e, true);
        if (RIDES.containsKey(p)) release(p, true);
        speed(p);
    }

    private static void refreshBelow(ServerPlayer p) {
        for (Entity s = p; s instanceof ServerPlayer sp; s = carried(s) ? s.getVehicle() : null) speed(sp);
    }

    private static void speed(ServerPlayer p) {
        AttributeInstance a = p.getAttribute(Attributes.MOVEMENT_SPEED);
        if (a == null) return;
        int players = 0; double animals = 0;
        for (Entity e = passenger(p); e != null; e = passenger(e))
            if (e instanceof Player) players++;
            else if (e instanceof FamiliarEntity f) animals += Math.log(FamiliarSize.carrySpeed(f.egg())) / Math.log(0.75);
            else if (!baby(e)) animals += 1;
        MobEffectInstance str = p.getEffect(MobEffects.STRENGTH);
        // Players weigh 1/z each: half without Strength, and a third at amplifier 1 (Strength II).
        // Animals are never divided.
        double z = str == null ? 1 : 2 + Math.max(0, str.getAmplifier());
        double w = animals + players / z;
        // Each unit of weight multiplies speed by 0.75, floored at MINIMUM_SPEED; minus one
        // because ADD_MULTIPLIED_TOTAL adds the amount times the total. Example: w = 2 gives
        // 0.5625, so the amount is -0.4375.
        double mult = Math.max(MINIMUM_SPEED, Math.pow(0.75, w)) - 1;
        AttributeModifier current = a.getModifier(SPEED);
        // Skips the update when the amount is unchanged, so the modifier isn't removed and
        // re-added every tick.
        if (current != null && Double.compare(current.amount(), mult) == 0) return;
        if (current != null) a.removeModifier(SPEED); // a changed mult (new weight) must refresh
        // Adds no modifier when nothing counts toward the load, which leaves the carrier at normal
        // speed.
        if (players + animals > 0) a.addTransientModifier(new AttributeModifier(SPEED, mult, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }

    private static boolean baby(Entity e) {
        if (e instanceof FamiliarEntity f) return f.babyAppearance();
        return e instanceof Mob m && m.isBaby();
    }

    /**
     * Weak keys let unloaded entities drop out of the map without an explicit removal.
     */
    private static final Map<Entity, Ride> RIDES = new WeakHashMap<>();

    private static final class Ride {
        final ServerPlayer carrier;
        final Vec3 pickup;
        boolean releasedShift;
        /** Non-player riders may dismount right away. */
        Ride(ServerPlayer carrier, Entity rider) { this.carrier = carrier; this.pickup = rider.position(); this.releasedShift = !(rider instanceof Player); }
    }

    public record Drop() implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Drop> TYPE = new CustomPacketPayload.Type<>(SanctuaryMod.id("carry_drop"));
        /**
         * The payload carries no data; receiving it alone triggers dropping every carried
         * passenger.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Drop> CODEC = StreamCodec.unit(new Drop());
        @Override public CustomPacketPayload.Type<Drop> type() { return TYPE; }
    }
}
