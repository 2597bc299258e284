/*
 * Tracks, per online player, the items and recipes that player has come across, stores that record
 * as a JSON string in an attachment that survives death, and pushes it to the client as chunked
 * JSON snapshots. register wires up the payload types, the request receiver, the disconnect, stop
 * and reload hooks, and a tick loop that refreshes each player about once a second. A refresh
 * seeds the record once, gathers inventory and recipe-book entries, persists when something
 * changed and then sends. Session objects cached per player hold the parsed record and flags, and
 * are dropped on disconnect, server stop and successful reload. Once a session is marked invalid,
 * further learning and purchases are refused.
 */
package fr.ixrerix.sanctuary.recipes;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fr.ixrerix.sanctuary.SanctuaryMod;
import fr.ixrerix.sanctuary.knowledge.BlockKnowledge;
import fr.ixrerix.sanctuary.knowledge.BlockKnowledgeEvents;
import fr.ixrerix.sanctuary.knowledge.BlockKnowledgeService;
import fr.ixrerix.sanctuary.progression.ProgressEffects;
import fr.ixrerix.sanctuary.progression.ProgressionService;

import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.level.block.Block;

public final class RecipeService {
    /**
     * The attachment holds the serialized knowledge JSON; copyOnDeath carries it over to the
     * respawned player, and RecipeStorageCodec splits it when it is too long for one string.
     */
    public static final AttachmentType<String> RECORD = AttachmentRegistry.create(
            SanctuaryMod.id("recipe_knowledge"),
            builder -> builder.persistent(RecipeStorageCodec.CODEC).copyOnDeath());
    /**
     * Weak keys let an entry vanish once its player object is unreachable; the map is only touched
     * from the server thread, since receivers and the disconnect hook hop over with
     * server.execute.
     */
    private static final Map<ServerPlayer, Session> SESSIONS = new WeakHashMap<>();

    private RecipeService() {}

    public static void register() {
        PayloadTypeRegistry.clientboundConfiguration().register(RecipePayloads.Capability.TYPE, RecipePayloads.Capability.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(RecipePayloads.Snapshot.TYPE, RecipePayloads.Snapshot.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(RecipePayloads.Request.TYPE, RecipePayloads.Request.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(RecipePayloads.Request.TYPE, (payload, context) -> context.server().execute(() -> request(context.player(), payload.action())));
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> server.execute(() -> SESSIONS.remove(handler.player)));
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> { SESSIONS.clear(); RecipeCollections.clear(server); });
        // On a successful reload every session is discarded so the next access re-parses from the
        // attachment; unsaved dirty changes from valid sessions are written first, otherwise they
        // would be lost.
        ServerLifecycleEvents.END_DATA_PACK_RELOAD.register((server, resources, success) -> { if (success) { RecipeCollections.clear(server); for (ServerPlayer player : server.getPlayerList().getPlayers()) { Session old = SESSIONS.remove(player); if (old != null && !old.invalid && old.dirty) persist(player, old); } } });
        // Staggers refreshes by entity id: a player with id 7 refreshes whenever tickCount + 7 is
        // a multiple of 20 (ticks 13, 33, 53…), spreading players across ticks.
        ServerTickEvents.END_SERVER_TICK.register(server -> { for (ServerPlayer player : server.getPlayerList().getPlayers()) if (Math.floorMod(server.getTickCount() + player.getId(), 20) == 0) refresh(player); });
        BlockKnowledgeEvents.CHANGED.register((player, knowledge, allowed) -> {
            // Only blocks that became known are forwarded, and what is learned is the block's item
            // form.
            if (knowledge.known()) discover(player, ((Block) BuiltInRegistries.BLOCK.getValue(Identifier.parse(knowledge.blockId()))).asItem());
        });
    }

    /**
     * Created lazily; the Session constructor parses the stored attachment.
     */
    private static Session session(ServerPlayer player) { return SESSIONS.computeIfAbsent(player, Session::new); }
    public static RecipeKnowledge knowledge(ServerPlayer player) { return session(player).data; }

    /**
     * Skipped when ProgressEffects.get returns null, for air, or for an invalid session; dirty is
     * set only when add reports a new entry, and saving is left to the next refresh or reload.
     */
    public static void discover(ServerPlayer player, Item item) {
        if (ProgressEffects.get(player) == null || item == Items.AIR) return;
        Session session = session(player);
        if (session.invalid) return;
        session.dirty |= RecipeKnowledge.add(session.data.items, BuiltInRegistries.ITEM.getKey(item).toString());
    }

    private static void stack(ServerPlayer player, ItemStack item) { if (!item.isEmpty()) discover(player, item.getItem()); }

    private static void persist(ServerPlayer player, Session session) {
        session.saved = session.data.json();
        session.dirty = false;
        player.setAttached(RECORD, session.saved);
    }

    /**
     * A one-time purchase costing 4 levels, refused once learned() is true, for dead or spectating
     * players, or below level 4; it persists and sends at once instead of waiting for the next
     * refresh.
     */
    public static boolean buy(ServerPlayer player) {
        Session session = session(player);
        if (ProgressEffects.get(player) == null || session.invalid || session.data.learned() || !player.isAlive() || player.isSpectator() || player.experienceLevel < 4) return false;
        session.data.paid = 4;
        // Clamped to at least 1 so the stored timestamp is never zero or negative.
        session.data.purchasedAt = Math.max(1L, System.currentTimeMillis());
        player.giveExperienceLevels(-4);
        persist(player, session);
        send(player, session);
        return true;
    }

    public static void refresh(ServerPlayer player) {
        Session session = session(player);
        if (ProgressEffects.get(player) != null && !session.invalid) {
            // Seeding runs once per session: known blocks from block knowledge when that service
            // is healthy, then every registry item the player's stats show as picked up, crafted
            // or used.
            if (!session.seeded) {
                session.seeded = true;
                if (BlockKnowledgeService.healthy(player)) for (BlockKnowledge knowledge : BlockKnowledgeService.snapshot(player)) if (knowledge.known()) discover(player, ((Block) BuiltInRegistries.BLOCK.getValue(Identifier.parse(knowledge.blockId()))).asItem());
                for (Item item : BuiltInRegistries.ITEM) if (player.getStats().getValue(Stats.ITEM_PICKED_UP, item) > 0 || player.getStats().getValue(Stats.ITEM_CRAFTED, item) > 0 || player.getStats().getValue(Stats.ITEM_USED, item) > 0) discover(player, item);
            }
            // Every inventory slot plus the stack held on the cursor.
            for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) stack(player, player.getInventory().getItem(slot));
            stack(player, player.containerMenu.getCarried());
            boolean changed = false;
            // Recipe-book entries go into a separate set, and changed records whether any were
            // new, so a save happens even without new items.
            for (ResourceKey<Recipe<?>> id : player.getRecipeBook().pack().known()) changed |= RecipeKnowledge.add(session.data.recipes, id.identifier().toString());
            // A failure here marks the session invalid, so later refreshes skip all learning and
            // snapshots carry null knowledge.
            try { changed |= RecipeCollections.apply(player, session.data); }
            catch (RuntimeException error) { session.invalid = true; SanctuaryMod.LOGGER.error("Recipe collection unavailable; preserving personal knowledge", error); }
            if (changed || session.dirty) { persist(player, session); session.dirty = false; }
        }
        // The operator flag is re-checked on every refresh, so it drops as soon as permission is
        // lost or the session becomes invalid.
        session.operator &= !session.invalid && ProgressionService.canOperate(player);
        // send only transmits when the status fingerprint or the saved record differs from what
        // was last sent.
        send(player, session);
    }

    /**
     * Refresh requests and other actions are throttled separately to one per 250 ms: a buy at t
     * and another at t + 100 ms drops the second. Unknown actions still stamp lastRequest before
     * being ignored.
     */
    private static void request(ServerPlayer player, String action) {
        Session session = session(player);
        long now = System.nanoTime();
        boolean refresh = action.equals("refresh");
        long previous = refresh ? session.lastRead : session.lastRequest;
        if (previous != 0 && now - previous < 250_000_000L) return;
        if (refresh) session.lastRead = now; else session.lastRequest = now;
        switch (action) {
            case "buy" -> buy(player);
            // Toggles the flag; switching it on needs permission and a valid session, while
            // switching it off always succeeds.
            case "operator" -> session.operator = ProgressionService.canOperate(player) && !session.invalid && !session.operator;
            case "refresh" -> {}
            default -> { return; }
        }
        refresh(player);
    }

    private static void send(ServerPlayer player, Session session) {
        if (!ServerPlayNetworking.canSend(player, RecipePayloads.Snapshot.TYPE)) return;
        // Fingerprint of the header fields; together with the saved record it decides whether a
        // new snapshot is needed.
        String status = (ProgressEffects.get(player) != null) + ":" + session.invalid + ":" + ProgressionService.canOperate(player) + ":" + session.operator + ":" + player.experienceLevel;
        if (status.equals(session.sent) && Objects.equals(session.saved, session.sentRecord)) return;
        JsonObject root = new JsonObject();
        root.addProperty("active", ProgressEffects.get(player) != null);
        root.addProperty("invalid", session.invalid);
        root.addProperty("operatorAllowed", ProgressionService.canOperate(player));
        root.addProperty("operator", session.operator);
        root.addProperty("xp", player.experienceLevel);
        root.addProperty("totalRecipes", player.level().getServer().getRecipeManager().getRecipes().size());
        // The saved JSON string is parsed back into a tree so it nests inside the snapshot rather
        // than being sent as an escaped string.
        root.add("knowledge", session.invalid ? JsonNull.INSTANCE : JsonParser.parseString(session.saved));
        String json = root.toString();
        session.sent = status;
        session.sentRecord = session.saved;
        // Ceiling division into 30,000-char pieces: 65,000 chars gives (65,000 + 29,999) / 30,000
        // = 3 chunks of 30,000, 30,000 and 5,000. Every chunk of one snapshot shares a fresh
        // revision number.
        int chunks = (json.length() + 29_999) / 30_000;
        int revision = ++session.revision;
        for (int index = 0; index < chunks; index++) ServerPlayNetworking.send(player, new RecipePayloads.Snapshot(revision, index, chunks, json.substring(index * 30_000, Math.min(json.length(), (index + 1) * 30_000))));
    }

    /**
     * saved is the last JSON written to the attachment; sent and sentRecord are the status and
     * record last transmitted, used to suppress duplicate snapshots.
     */
    private static final class Session {
        RecipeKnowledge data;
        boolean invalid;
        boolean seeded;
        boolean operator;
        boolean dirty;
        int revision;
        long lastRequest;
        long lastRead;
        String sent = "";
        String saved;
        String sentRecord;

        /**
         * If parsing fails, data stays null and invalid is set; each path into data checks invalid
         * first.
         */
        Session(ServerPlayer player) {
            try { data = RecipeKnowledge.parse(player.getAttached(RECORD)); saved = data.json(); }
            catch (RuntimeException error) { invalid = true; }
        }
    }
}
