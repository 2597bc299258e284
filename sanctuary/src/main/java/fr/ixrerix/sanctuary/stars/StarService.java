/*
 * Builds a per-server ledger of star events from inhabitant arrivals, vanilla advancements,
 * prestige cycles and faction pairings, saves it after each change, and pushes it to clients as
 * markers. Server start creates the state, seeds arrivals from the inhabitant store and replays
 * cycle events. Later arrivals, advancements and cycles append through the same ledger. Each
 * server tick sends every player the events past what that player was last sent, so clients
 * receive only new markers apart from heartbeats. Any exception marks the state failed, and from
 * then on the entry points and the tick loop leave it alone.
 */
package fr.ixrerix.sanctuary.stars;

import fr.ixrerix.sanctuary.SanctuaryMod;
import fr.ixrerix.sanctuary.cycle.CycleStore;
import fr.ixrerix.sanctuary.progression.InhabitantStore;
import fr.ixrerix.sanctuary.progression.ProgressionService;

import java.time.Instant;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

/** Keeps a star ledger per server and streams its markers to clients. */
public final class StarService {
	/**
	 * States are keyed weakly by server and removed on server stop; a missing entry means no
	 * ledger is loaded, and each entry point then does nothing.
	 */
	private static final Map<MinecraftServer, State> STATES = new WeakHashMap<>();
	private static final class State {
		/**
		 * cycleCursor is the index of the next cycle event not yet applied, so repeated replays
		 * resume where the last one stopped; failed is set only by fail and is never cleared for
		 * this state.
		 */
		final StarLedger ledger; int cycleCursor; boolean failed;
		/**
		 * members maps a faction id to its current members, and names maps a faction id to the
		 * name given at creation; both are built only from cycle events.
		 */
		final Map<String, Set<UUID>> members = new HashMap<>(); final Map<String, String> names = new HashMap<>();
		/**
		 * celebrated holds factions that already earned their pairing star, so a faction is
		 * counted once however its members change; prestige counts completed cycles per actor to
		 * number the prestige events.
		 */
		final Set<String> celebrated = new HashSet<>(); final Map<UUID,Integer> prestige = new HashMap<>();
		/**
		 * sent holds, per connected player, how many ledger events were already sent; a player
		 * with no entry gets a payload flagged as the first one.
		 */
		final Map<ServerPlayer,Integer> sent = new WeakHashMap<>(); State(StarLedger ledger){this.ledger=ledger;}
	}
	private StarService() {} /** Returns the loaded ledger of the server, or null if none is loaded. */
public static StarLedger ledger(MinecraftServer server){State state=STATES.get(server);return state==null?null:state.ledger;}
	public static void register() {
		PayloadTypeRegistry.clientboundPlay().register(StarPayload.TYPE, StarPayload.CODEC);
		ServerLifecycleEvents.SERVER_STARTED.register(StarService::start);
		// Removing the state on stop means a restarted server builds a fresh one in start.
		ServerLifecycleEvents.SERVER_STOPPED.register(STATES::remove);
		ServerPlayConnectionEvents.JOIN.register((handler,sender,server)->arrived(handler.player));
		// Forgetting the player on disconnect makes the next join send the ledger again from zero.
		ServerPlayConnectionEvents.DISCONNECT.register((handler,server)->{State state=STATES.get(server); if(state!=null)state.sent.remove(handler.player);});
		ServerTickEvents.END_SERVER_TICK.register(server->{
			State state=STATES.get(server);
			if(state==null||state.failed)return;
			// The tick counter modulo 1200 forces a heartbeat send once every 1200 ticks, even
			// when nothing changed.
			for(ServerPlayer player:server.getPlayerList().getPlayers())send(player,state,server.getTickCount()%1200==0);
		});
	}
	/**
	 * Nothing happens unless the progression session exists and is healthy; in that case no state
	 * is created and every other entry point stays inert.
	 */
	private static void start(MinecraftServer server){ProgressionService.Session api = ProgressionService.session(server);if(api==null||!api.healthy)return;
		// The ledger file sits under the world folder and is built with the overworld seed; the
		// state is stored before seeding because cycles below looks it up in STATES.
		try{State state=new State(new StarLedger(server.getWorldPath(LevelResource.ROOT).resolve("data/sanctuary-stars.json"),server.overworld().getSeed()));STATES.put(server,state);
			// Arrival events use the key arrival:<uuid>, the same key arrived builds for a joining
			// player.
			api.inhabitants.entries().forEach((id,identity)->{if(identity.arrived())state.ledger.add(new StarLedger.Event("arrival:"+id,"arrival",id,identity.name(),"sanctuary:inhabitant_arrived",identity.createdAt(),1));});
			cycles(server);state.ledger.save();
		}catch(Exception error){fail(server,error);}}
	/**
	 * On join, this records the arrival, adds every advancement the player has already completed,
	 * saves once, then sends with the heartbeat forced so the joining player gets a payload even
	 * when nothing is new.
	 */
	public static void arrived(ServerPlayer player){MinecraftServer server=player.level().getServer();State state=STATES.get(server);ProgressionService.Session api = ProgressionService.session(server);if(state==null||state.failed||api==null)return;
		try{InhabitantStore.Identity identity=api.inhabitants.get(player.getUUID());if(identity==null||!identity.arrived())return;state.ledger.add(new StarLedger.Event("arrival:"+player.getUUID(),"arrival",player.getUUID(),identity.name(),"sanctuary:inhabitant_arrived",identity.createdAt(),1));for(AdvancementHolder holder:server.getAdvancements().getAllAdvancements())rememberAdvancement(player,holder,state);state.ledger.save();send(player,state,true);}catch(Exception error){fail(server,error);}}
	/**
	 * Records a single advancement and saves; it sends nothing, so delivery waits for the next
	 * tick.
	 */
	public static void advancement(ServerPlayer player,AdvancementHolder holder){MinecraftServer server=player.level().getServer();State state=STATES.get(server);if(state==null||state.failed)return;try{rememberAdvancement(player,holder,state);state.ledger.save();}catch(Exception error){fail(server,error);}}
	private static void rememberAdvancement(ServerPlayer player,AdvancementHolder holder,State state){//Only completed vanilla advancements that announce to chat earn stars.
		Optional<DisplayInfo> display=holder.value().display();
		if(!holder.id().getNamespace().equals("minecraft")||display.isEmpty()||!display.get().announceToChat()||!player.getAdvancements().getOrStartProgress(holder).isDone())return;
		// Players without an arrived inhabitant identity earn nothing, even for advancements that
		// qualify.
		ProgressionService.Session api = ProgressionService.session(player.level().getServer());InhabitantStore.Identity identity=api==null?null:api.inhabitants.get(player.getUUID());if(identity==null||!identity.arrived())return;
		// Star value follows the frame type: task 1, goal 3, challenge 5. For example, a challenge
		// adds an event worth 5 keyed advancement:<uuid>:<advancement id>.
		String source=holder.id().toString();int value=switch(display.get().type()){case TASK->1;case GOAL->3;case CHALLENGE->5;};
		state.ledger.add(new StarLedger.Event("advancement:"+player.getUUID()+":"+source,"advancement",player.getUUID(),identity.name(),source,Instant.now().toString(),value));
	}
	public static void cycles(MinecraftServer server){State state=STATES.get(server);ProgressionService.Session api = ProgressionService.session(server);if(state==null||state.failed||api==null)return;
		// Only events from cycleCursor onward are applied, and the cursor moves past each one as
		// it is taken, so a later call appends just the new events; with none new it still saves.
		try{List<CycleStore.Event> events=api.cycles.events();while(state.cycleCursor<events.size())applyCycle(state,events.get(state.cycleCursor++),api);state.ledger.save();}catch(Exception error){fail(server,error);}}
	private static void applyCycle(State state,CycleStore.Event event,ProgressionService.Session api){
		// Completed cycles skip faction handling: the per-actor counter gives the rank, so an
		// actor's third completion yields key prestige:<uuid>:3, worth 1 star.
		if(event.type().equals("sanctuary:cycle_completed")){int rank=state.prestige.merge(event.actor(),1,Integer::sum);state.ledger.add(new StarLedger.Event("prestige:"+event.actor()+":"+rank,"prestige",event.actor(),api.inhabitants.get(event.actor()).name(),event.type(),event.at(),1));return;}
		// The TreeSet keeps members sorted by UUID, so the first two taken below are fixed for a
		// given set; a faction not seen before gets an empty set whatever the event type.
		Set<UUID> members=state.members.computeIfAbsent(event.faction(),ignored->new TreeSet<>());
		switch(event.type()){
			case "sanctuary:faction_create"->{members.add(event.actor());state.names.put(event.faction(),event.name());}case "sanctuary:faction_accept"->members.add(event.actor());
			case "sanctuary:faction_leave"->members.remove(event.actor());case "sanctuary:faction_kick"->members.remove(UUID.fromString(event.target()));
			case "sanctuary:faction_dissolve"->members.clear();default->{}
		}
		// When a faction first holds two or more members it earns one faction star keyed by
		// pairKey of its two lowest UUIDs; later growth or re-forming adds nothing because
		// celebrated already holds it.
		if(members.size()>=2&&state.celebrated.add(event.faction())){Iterator<UUID> ids=members.iterator();UUID first=ids.next();UUID second=ids.next();state.ledger.add(new StarLedger.Event(StarLedger.pairKey(first,second),"faction",first,state.names.get(event.faction()),event.faction(),event.at(),1));}
	}
	private static void send(ServerPlayer player,State state,boolean heartbeat){
		// Players whose client cannot receive the payload are skipped, and so are players whose
		// sent count equals the ledger revision, unless a heartbeat is due.
		if(!ServerPlayNetworking.canSend(player,StarPayload.TYPE))return;Integer previous=state.sent.get(player);int from=previous==null?0:previous;if(from==state.ledger.revision()&&!heartbeat)return;
		// When nothing new remains an empty payload still goes out, so heartbeats and a first send
		// of an empty ledger reach the client; the first-send flag is true only for a player with
		// no earlier send.
		List<StarLedger.Event> events=state.ledger.events();long now=System.currentTimeMillis();if(from==events.size())ServerPlayNetworking.send(player,new StarPayload(previous==null,now,List.of()));
		// New events go out in chunks of BATCH markers, and only the first chunk of a first send
		// carries the flag; for example, with a batch size of 100 and 250 new events, three
		// payloads carry 100, 100 and 50 markers.
		for(int offset=from;offset<events.size();offset+=StarPayload.BATCH)ServerPlayNetworking.send(player,new StarPayload(previous==null&&offset==0,now,events.subList(offset,Math.min(events.size(),offset+StarPayload.BATCH)).stream().map(event->new StarPayload.Marker(state.ledger.positionSeed(event),event.stars())).toList()));
		// The full event count becomes this player's starting point for the next send.
		state.sent.put(player,events.size());}
	/**
	 * Failure disables the service for this server until it stops, and nothing is retried.
	 */
	private static void fail(MinecraftServer server,Exception error){State state=STATES.get(server);if(state!=null)state.failed=true;SanctuaryMod.LOGGER.error("Stellar journal unavailable; original files and gameplay histories preserved",error);}
}
