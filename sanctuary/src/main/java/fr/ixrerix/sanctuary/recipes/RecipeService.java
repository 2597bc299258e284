/*
 * Keeps each player's recipe knowledge: a JSON string stored as a persistent player attachment,
 * plus an in-memory Session that holds the parsed copy. Discoveries come from block-knowledge
 * events and, on each refresh, from the inventory, item statistics and the recipe book. Refreshes
 * mark changes dirty, persist them and send the client a chunked JSON snapshot only when its
 * status or stored record changed. Client requests to buy, toggle operator mode or refresh are
 * rate limited and run on the server thread. A data pack reload or disconnect drops sessions, so
 * the next access parses the attachment again.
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

public final class RecipeService {
    /**
     * copyOnDeath carries the stored knowledge over to the respawned player.
     */
    public static final AttachmentType<String> RECORD = AttachmentRegistry.create(SanctuaryMod.id("recipe_knowledge"),
            builder -> builder.persistent(RecipeStorageCodec.CODEC).copyOnDeath());
    /**
     * Weak keys let a session be collected with its player, and the disconnect handler removes it
     * too. Every access is on the server thread, because network and disconnect callbacks hop
     * there through execute.
     */
    private static final Map<ServerPlayer, Session> SESSIONS = new WeakHashMap<>();

    private RecipeService() {
    }

    public static void register() {
        PayloadTypeRegistry.clientboundConfiguration().register(RecipePayloads.Capability.TYPE, RecipePayloads.Capability.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(RecipePayloads.Snapshot.TYPE, RecipePayloads.Snapshot.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(RecipePayloads.Request.TYPE, RecipePayloads.Request.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(RecipePayloads.Request.TYPE,
                (payload, context) -> context.server().execute(() -> request(context.player(), payload.action())));
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> server.execute(() -> SESSIONS.remove(handler.player)));
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> { SESSIONS.clear(); RecipeCollections.clear(server); });
        // After a successful reload, sessions are dropped so they re-parse and seed again. Unsaved
        // dirty changes are persisted first, but invalid sessions are skipped because their data
        // may never have parsed.
        ServerLifecycleEvents.END_DATA_PACK_RELOAD.register((server, resources, success) -> {
            if (success) {
                RecipeCollections.clear(server);
                for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                    Session old = SESSIONS.remove(p);
                    if (old != null && !old.invalid && old.dirty) persist(p, old);
                }
            }
        });
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // Spread refreshes across ticks: each player once per second.
            for (ServerPlayer p : server.getPlayerList().getPlayers()) if (Math.floorMod(server.getTickCount() + p.getId(), 20) == 0) refresh(p);
        });
        BlockKnowledgeEvents.CHANGED.register((p, known, change) -> {
            // A block with no item gives Items.AIR, which discover() ignores.
            if (known.known()) discover(p, BuiltInRegistries.BLOCK.getValue(Identifier.parse(known.blockId())).asItem());
        });
    }

    private static Session session(ServerPlayer p) {
        return SESSIONS.computeIfAbsent(p, Session::new);
    }

    public static RecipeKnowledge knowledge(ServerPlayer p) {
        return session(p).data;
    }

    public static boolean healthy(ServerPlayer p) {
        return !session(p).invalid;
    }

    public static void discover(ServerPlayer p, Item item) {
        // Discoveries are recorded only while ProgressEffects has an entry for the player.
        if (ProgressEffects.get(p) == null || item == Items.AIR) return;
        Session s = session(p);
        if (s.invalid) return;
        // add() reports whether the entry was new. Only new entries mark the session dirty, which
        // the next refresh persists.
        s.dirty |= RecipeKnowledge.add(s.data.items, BuiltInRegistries.ITEM.getKey(item).toString());
    }

    private static void stack(ServerPlayer p, ItemStack item) {
        if (!item.isEmpty()) discover(p, item.getItem());
    }

    private static void persist(ServerPlayer p, Session s) {
        // saved is also what send() compares with the last snapshot, so a persisted change always
        // triggers a new one.
        s.saved = s.data.json();
        s.dirty = false;
        p.setAttached(RECORD, s.saved);
    }

    public static boolean buy(ServerPlayer p) {
        Session s = session(p);
        // A purchase is refused when effects are inactive, the session is invalid, knowledge is
        // already learned, the player is dead or spectating, or has fewer levels than COST.
        if (ProgressEffects.get(p) == null || s.invalid || s.data.learned() || !p.isAlive() || p.isSpectator()
                || p.experienceLevel < RecipeKnowledge.COST) return false;
        s.data.paid = RecipeKnowledge.COST;
        // The timestamp is kept at least 1.
        s.data.purchasedAt = Math.max(1L, System.currentTimeMillis());
        p.giveExperienceLevels(-RecipeKnowledge.COST);
        // Persisting before sending lets the snapshot carry the purchase.
        persist(p, s);
        send(p, s);
        return true;
    }

    public static void refresh(ServerPlayer p) {
        Session s = session(p);
        if (ProgressEffects.get(p) != null && !s.invalid) {
            // Seeding runs once per session, from known blocks (when that service is healthy) and
            // from every item with a pickup, craft or use statistic.
            if (!s.seeded) {
                s.seeded = true;
                if (BlockKnowledgeService.healthy(p)) {
                    for (BlockKnowledge known : BlockKnowledgeService.snapshot(p)) {
                        if (known.known()) discover(p, BuiltInRegistries.BLOCK.getValue(Identifier.parse(known.blockId())).asItem());
                    }
                }
                for (Item item : BuiltInRegistries.ITEM) {
                    if (p.getStats().getValue(Stats.ITEM_PICKED_UP, item) > 0
                            || p.getStats().getValue(Stats.ITEM_CRAFTED, item) > 0
                            || p.getStats().getValue(Stats.ITEM_USED, item) > 0) discover(p, item);
                }
            }
            // Every inventory slot and the stack held on the cursor count as discovered.
            for (int i = 0; i < p.getInventory().getContainerSize(); i++) stack(p, p.getInventory().getItem(i));
            stack(p, p.containerMenu.getCarried());
            boolean changed = false;
            for (ResourceKey<Recipe<?>> id : p.getRecipeBook().pack().known()) {
                changed |= RecipeKnowledge.add(s.data.recipes, id.identifier().toString());
            }
            try {
                // A failure here marks the session invalid, which stops all later refreshes from
                // changing or saving its knowledge.
                changed |= RecipeCollections.apply(p, s.data);
            } catch (RuntimeException error) {
                s.invalid = true;
                SanctuaryMod.LOGGER.error("Recipe collection unavailable; preserving personal knowledge", error);
            }
            if (changed || s.dirty) {
                persist(p, s);
                s.dirty = false;
            }
        }
        // Operator mode can only be switched off here, when the session turns invalid or the
        // player loses permission.
        s.operator = s.operator && !s.invalid && ProgressionService.canOperate(p);
        // send() is called on every refresh but skips unchanged snapshots itself.
        send(p, s);
    }

    private static void request(ServerPlayer p, String action) {
        Session s = session(p);
        long now = System.nanoTime();
        // "refresh" and the other actions keep separate timestamps. A buy 100 ms after another buy
        // is ignored, while a refresh at that moment still runs. An unknown action still stamps
        // lastRequest before it is dropped.
        boolean read = action.equals("refresh");
        long last = read ? s.lastRead : s.lastRequest;
        // Rate limit: at most one request of each kind per 250 ms.
        if (last != 0 && now - last < 250_000_000) return;
        if (read) s.lastRead = now; else s.lastRequest = now;
        switch (action) {
            case "buy" -> buy(p);
            // Toggles the mode, and only lets it turn on for a permitted, valid session.
            case "operator" -> s.operator = ProgressionService.canOperate(p) && !s.invalid && !s.operator;
            case "refresh" -> {
            }
            default -> {
                return;
            }
        }
        refresh(p);
    }

    private static void send(ServerPlayer p, Session s) {
        if (!ServerPlayNetworking.canSend(p, RecipePayloads.Snapshot.TYPE)) return;
        // The status string fingerprints the header fields. It always contains colons, so it never
        // equals the initial empty sent value, and the first snapshot always goes out.
        String status = (ProgressEffects.get(p) != null) + ":" + s.invalid + ":" + ProgressionService.canOperate(p)
                + ":" + s.operator + ":" + p.experienceLevel;
        if (status.equals(s.sent) && Objects.equals(s.saved, s.sentRecord)) return;
        JsonObject root = new JsonObject();
        root.addProperty("active", ProgressEffects.get(p) != null);
        root.addProperty("invalid", s.invalid);
        root.addProperty("operatorAllowed", ProgressionService.canOperate(p));
        root.addProperty("operator", s.operator);
        root.addProperty("xp", p.experienceLevel);
        root.addProperty("totalRecipes", p.level().getServer().getRecipeManager().getRecipes().size());
        // An invalid session sends null knowledge. Otherwise the persisted JSON string is embedded
        // as a JSON tree.
        root.add("knowledge", s.invalid ? JsonNull.INSTANCE : JsonParser.parseString(s.saved));
        String json = root.toString();
        s.sent = status;
        s.sentRecord = s.saved;
        // The snapshot is split into parts of at most 30000 characters.
        int total = (json.length() + 30000 - 1) / 30000;
        int revision = ++s.revision;
        for (int part = 0; part < total; part++) {
            ServerPlayNetworking.send(p, new RecipePayloads.Snapshot(revision, part, total,
                    json.substring(part * 30000, Math.min(json.length(), (part + 1) * 30000))));
        }
    }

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

        Session(ServerPlayer p) {
            try {
                // If parsing fails, the session is marked invalid and data stays null, so every
                // public path checks invalid before touching data.
                data = RecipeKnowledge.parse(p.getAttached(RECORD));
                saved = data.json();
            } catch (RuntimeException e) {
                invalid = true;
            }
        }
    }
}
