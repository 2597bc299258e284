/*
 * Tracks each player's tutorial steps and grants experience the first time each step is completed.
 * Progress is stored as a JSON string attachment that survives death. A weak-keyed map keeps a
 * per-player context with the parsed progress, the view angles captured at initialization, walked
 * distance and a look flag, and context creates it lazily. Steps are reached through stat changes,
 * block-knowledge events, the inventory-opened packet, and a look check every fifth server tick.
 * Every path goes through award, which checks eligibility, skips finished steps, stores the new
 * progress, grants the reward and pushes the state payload. register must run first so the payload
 * types and listeners exist.
 */
package fr.ixrerix.sanctuary.tutorial;

import com.google.common.collect.MapMaker;
import com.mojang.serialization.Codec;

import fr.ixrerix.sanctuary.SanctuaryMod;
import fr.ixrerix.sanctuary.knowledge.BlockKnowledgeEvents;
import fr.ixrerix.sanctuary.progression.ProgressEffects;
import fr.ixrerix.sanctuary.progression.ProgressionService;

import java.util.Map;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetExperiencePacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stat;
import net.minecraft.stats.Stats;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class TutorialService {
    /**
     * Persisted as a string and copied on death, so tutorial progress carries over respawn.
     */
    public static final AttachmentType<String> RECORD = AttachmentRegistry.create(
            SanctuaryMod.id("tutorial"), builder -> builder.persistent(Codec.STRING).copyOnDeath());
    /**
     * Guava weak keys compare by identity and let disconnected players be collected. Entries are
     * also removed explicitly on disconnect and server stop.
     */
    private static final Map<ServerPlayer, Context> PLAYERS = new MapMaker().weakKeys().makeMap();

    private TutorialService() {
    }

    public static Component label(String key, Object... arguments) {
        return Component.translatable("sanctuary.tutorial." + key, arguments);
    }

    public static void register() {
        // Three payloads are registered: a capability sent during configuration, an
        // inventory-opened notice from the client, and the tutorial state sent to the client
        // during play.
        PayloadTypeRegistry.clientboundConfiguration().register(
                TutorialPayloads.Capability.TYPE, TutorialPayloads.Capability.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(
                TutorialPayloads.InventoryOpened.TYPE, TutorialPayloads.InventoryOpened.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(TutorialPayloads.State.TYPE, TutorialPayloads.State.CODEC);
        // The handler moves onto the server thread before touching player state. It sends the
        // state back whether or not a step was awarded.
        ServerPlayNetworking.registerGlobalReceiver(TutorialPayloads.InventoryOpened.TYPE, (payload, context) ->
                context.server().execute(() -> {
                    inventoryOpened(context.player());
                    send(context.player());
                }));
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> PLAYERS.remove(handler.player));
        // On stop, only players belonging to the stopped server are dropped.
        ServerLifecycleEvents.SERVER_STOPPED.register(
                server -> PLAYERS.keySet().removeIf(player -> player.level().getServer() == server));
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // The look check for every online player runs only on ticks divisible by 5.
            if (server.getTickCount() % 5 == 0) {
                for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                    lookChanged(player);
                }
            }
        });
        BlockKnowledgeEvents.CHANGED.register((player, knowledge, activity) -> {
            // Only seen and possessed activity counts. Seeing a block in the find-tree tag, or
            // possessing any log, completes find_tree.
            if (activity != BlockKnowledgeEvents.Activity.SEEN && activity != BlockKnowledgeEvents.Activity.POSSESSED) {
                return;
            }
            // The tag test uses the default state of the block named by the knowledge id.
            BlockState state = BuiltInRegistries.BLOCK.getValue(Identifier.parse(knowledge.blockId())).defaultBlockState();
            if ((activity == BlockKnowledgeEvents.Activity.SEEN && state.is(BlockTags.COMPLETES_FIND_TREE_TUTORIAL))
                    || (activity == BlockKnowledgeEvents.Activity.POSSESSED && state.is(BlockTags.LOGS))) {
                award(player, "find_tree");
            }
        });
    }

    /**
     * A player without a record gets an empty one written at once, so send's hasAttached check
     * passes afterwards. The current yaw and pitch become the baseline the look check measures
     * from.
     */
    public static void initialize(ServerPlayer player) {
        String raw = player.getAttached(RECORD);
        TutorialProgress progress = raw == null ? TutorialProgress.EMPTY : TutorialProgress.parse(raw);
        if (raw == null) {
            player.setAttached(RECORD, progress.json());
        }
        PLAYERS.put(player, new Context(progress, player.getYRot(), player.getXRot()));
    }

    /**
     * Lazily creates the context, so callers never see a missing entry.
     */
    private static Context context(ServerPlayer player) {
        if (!PLAYERS.containsKey(player)) {
            initialize(player);
        }
        return PLAYERS.get(player);
    }

    public static TutorialProgress progress(ServerPlayer player) {
        return context(player).progress;
    }

    /**
     * A step can be earned only with a healthy session, the tutorial enabled, the player
     * registered as an inhabitant with progress effects, and the player alive and in neither
     * creative nor spectator mode.
     */
    private static boolean eligible(ServerPlayer player) {
        ProgressionService.Session session = ProgressionService.session(player.level().getServer());
        return session != null && session.healthy && session.tutorialConfig.enabled()
                && session.inhabitants.get(player.getUUID()) != null
                && ProgressEffects.get(player) != null
                && player.isAlive() && !player.isCreative() && !player.isSpectator();
    }

    public static boolean inventoryOpened(ServerPlayer player) {
        // The award is attempted only when the open menu is the player's own inventory, because &&
        // short-circuits.
        return player.containerMenu == player.inventoryMenu && award(player, "open_inventory");
    }

    public static void statChanged(ServerPlayer player, Stat<?> stat, int value) {
        if (value <= 0 || !eligible(player)) {
            return;
        }
        // Mining any log grants both find_tree and punch_tree, each awarded on its own and skipped
        // if already done.
        if (stat.getType() == Stats.BLOCK_MINED && stat.getValue() instanceof Block block
                && block.defaultBlockState().is(BlockTags.LOGS)) {
            award(player, "find_tree");
            award(player, "punch_tree");
        } else if (stat.getType() == Stats.ITEM_CRAFTED && stat.getValue() instanceof Item item
                && item.builtInRegistryHolder().is(ItemTags.PLANKS)) {
            award(player, "craft_planks");
        } else if (stat.getType() == Stats.CUSTOM && (stat.getValue().equals(Stats.WALK_ONE_CM)
                || stat.getValue().equals(Stats.SPRINT_ONE_CM) || stat.getValue().equals(Stats.CROUCH_ONE_CM))) {
            Context context = context(player);
            // Walk, sprint and crouch values are summed in a long and capped at 200, so large
            // values cannot overflow the int.
            context.walked = (int) Math.min(200L, (long) context.walked + value);
            lookChanged(player);
        }
    }

    public static void lookChanged(ServerPlayer player) {
        if (!eligible(player)) {
            return;
        }
        Context context = context(player);
        if (context.progress.done("movement")) {
            return;
        }
        // The flag latches once either angle moves 15 degrees from the baseline. Yaw is wrapped,
        // so a baseline of 350 and a current yaw of 5 gives wrapDegrees(-345) = 15, which counts.
        context.looked |= Math.abs(Mth.wrapDegrees(player.getYRot() - context.yaw)) >= 15.0F
                || Math.abs(player.getXRot() - context.pitch) >= 15.0F;
        // Movement needs both a latched look and walked at its cap of 200.
        if (context.looked && context.walked >= 200) {
            award(player, "movement");
        }
    }

    private static boolean award(ServerPlayer player, String step) {
        if (!eligible(player)) {
            return false;
        }
        Context context = context(player);
        if (context.progress.done(step)) {
            return false;
        }
        // The session is non-null here because eligible has just confirmed it.
        int reward = ProgressionService.session(player.level().getServer()).tutorialConfig.xpPerStep();
        // Skip rewards that would overflow the total experience.
        if (player.totalExperience > Integer.MAX_VALUE - reward) {
            return false;
        }
        // complete returns a new progress value. The attachment is written before the cached
        // context so both hold the same progress.
        TutorialProgress updated = context.progress.complete(step, reward);
        player.setAttached(RECORD, updated.json());
        context.progress = updated;
        player.giveExperiencePoints(reward);
        // The experience packet is sent explicitly so the client shows the new totals immediately.
        player.connection.send(new ClientboundSetExperiencePacket(player.experienceProgress, player.totalExperience,
                player.experienceLevel));
        if (reward > 0) {
            player.connection.send(new ClientboundSoundPacket(Holder.direct(SoundEvents.EXPERIENCE_ORB_PICKUP),
                    SoundSource.PLAYERS, player.getX(), player.getY(), player.getZ(), 0.4F, 1.0F, player.getRandom().nextLong()));
        }
        // The message shows the step label, the reward, and the completed and total step counts.
        player.sendSystemMessage(label("reward", label(step), reward, updated.completed().size(), TutorialProgress.STEPS.size()));
        send(player);
        return true;
    }

    public static void send(ServerPlayer player) {
        ProgressionService.Session session = ProgressionService.session(player.level().getServer());
        // State is sent only with a healthy session, an existing record, and a client that accepts
        // the state payload.
        if (session != null && session.healthy && player.hasAttached(RECORD)
                && ServerPlayNetworking.canSend(player, TutorialPayloads.State.TYPE)) {
            ServerPlayNetworking.send(player, new TutorialPayloads.State(progress(player).mask(), session.tutorialConfig.enabled()));
        }
    }

    /**
     * Mutable per-player state. Yaw and pitch are fixed at initialization, while walked and looked
     * build up until movement is awarded.
     */
    private static final class Context {
        TutorialProgress progress;
        final float yaw;
        final float pitch;
        int walked;
        boolean looked;

        Context(TutorialProgress progress, float yaw, float pitch) {
            this.progress = progress;
            this.yaw = yaw;
            this.pitch = pitch;
        }
    }
}
