/*
 * Wires up the client side of head cosmetics and handles the local player's attempt to interact
 * with another entity's head cosmetic. register also registers the head block editor and sound
 * clients, attaches a handler to the capability configuration payload that does nothing with it,
 * and opens the sign editor when an Open payload arrives. Each unpaused tick, it spawns flame
 * particles above every visible lit head cosmetic. use finds the nearest other living entity with
 * an interactive head whose bounds the player's look ray hits no farther away than the crosshair
 * target. It then sends that entity's id to the server and swings the main hand, returning true
 * only when it sent something.
 */
package fr.ixrerix.sanctuary.client;

import fr.ixrerix.sanctuary.cosmetics.HeadCosmeticData;
import fr.ixrerix.sanctuary.cosmetics.HeadCosmeticPayloads;
import fr.ixrerix.sanctuary.cosmetics.HeadCosmeticService;

import java.util.Comparator;
import java.util.stream.StreamSupport;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationNetworking;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class HeadCosmeticClient {
    private HeadCosmeticClient() {
    }

    public static void register() {
        HeadBlockEditorClient.register();
        HeadBlockSoundClient.register();
        ClientConfigurationNetworking.registerGlobalReceiver(HeadCosmeticPayloads.Capability.TYPE, (payload, context) -> {
        });
        ClientPlayNetworking.registerGlobalReceiver(HeadCosmeticPayloads.Open.TYPE,
                (payload, context) -> context.client().execute(() -> HeadSignEditor.open(payload)));
        ClientTickEvents.END_CLIENT_TICK.register(minecraft -> {
            if (minecraft.level == null || minecraft.isPaused()) {
                return;
            }
            for (Entity entity : minecraft.level.entitiesForRendering()) {
                if (!(entity instanceof LivingEntity player)) {
                    continue;
                }
                ItemStack stack = HeadCosmeticService.appearance(player);
                // Particles spawn only on every fourth tick of each entity's own age, and never
                // for invisible or spectating entities or unlit stacks.
                if (player.isInvisible() || player.isSpectator() || player.tickCount % 4 != 0 || !HeadCosmeticData.lit(stack)) {
                    continue;
                }
                BlockState state = HeadCosmeticData.state(stack);
                // Candle blocks give one flame per candle; any other lit block gives a single
                // flame.
                int candles = state.hasProperty(CandleBlock.CANDLES) ? state.getValue(CandleBlock.CANDLES) : 1;
                // Flame height above the eyes: candles sit lower than other lit blocks
                Vec3 center = player.getEyePosition()
                        .add(0, 0.19 + (state.getBlock() instanceof CandleBlock ? 0.43 : 1.0) * 0.625, 0);
                // The centre sits 0.19 + 0.43 × 0.625 ≈ 0.459 above the eyes for candles and 0.19
                // + 0.625 = 0.815 for other blocks. Three candles put flames at 0°, 120° and 240°
                // on a circle of radius 0.07, while a single flame sits at the centre.
                for (int i = 0; i < candles; i++) {
                    double x = center.x + (candles > 1 ? Math.cos(i * Math.PI * 2 / candles) * 0.07 : 0);
                    double z = center.z + (candles > 1 ? Math.sin(i * Math.PI * 2 / candles) * 0.07 : 0);
                    minecraft.level.addParticle(ParticleTypes.SMALL_FLAME, x, center.y, z, 0, 0, 0);
                }
            }
        });
    }

    public static boolean use() {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer actor = minecraft.player;
        // No interaction while any screen is open, while ProgressionClient is inactive, or while
        // the player sneaks or spectates; returning false leaves the click to other handlers.
        if (actor == null || minecraft.level == null || minecraft.gui.screen() != null
                || !ProgressionClient.active() || actor.isShiftKeyDown() || actor.isSpectator()) {
            return false;
        }
        // Squared distance from the eyes to whatever the crosshair hits. With no hit it is
        // infinite, so any clip on a head counts.
        double obstacle = minecraft.hitResult == null ? Double.POSITIVE_INFINITY
                : actor.getEyePosition().distanceToSqr(minecraft.hitResult.getLocation());
        // The look ray runs from the eyes for the player's interaction range and is clipped
        // against each candidate's head bounds. The hit must be within the crosshair distance plus
        // a 0.01 allowance in squared units, so a block or entity in front wins. Among the
        // matches, the nearest by squared distance is chosen.
        LivingEntity target = StreamSupport.stream(minecraft.level.entitiesForRendering().spliterator(), false)
                .filter(entity -> entity instanceof LivingEntity).map(entity -> (LivingEntity) entity)
                .filter(player -> player != actor
                        && player.isAlive()
                        && !player.isSpectator()
                        && HeadCosmeticData.interactive(HeadCosmeticService.appearance(player))
                        && HeadCosmeticService.aimed(actor, player)
                        && HeadCosmeticService.bounds(player).clip(actor.getEyePosition(),
                        actor.getEyePosition().add(actor.getLookAngle().scale(actor.entityInteractionRange())))
                        .map(hit -> hit.distanceToSqr(actor.getEyePosition()) <= obstacle + 0.01)
                        .orElse(false))
                .min(Comparator.comparingDouble(player -> player.distanceToSqr(actor)))
                .orElse(null);
        if (target == null) {
            return false;
        }
        // Only the entity id is sent; the local swing animates the main hand with that item's
        // attack animation.
        ClientPlayNetworking.send(new HeadCosmeticPayloads.Interact(target.getId()));
        actor.swing(InteractionHand.MAIN_HAND, actor.getMainHandItem().getAttackAnimation(), false);
        return true;
    }
}
