/*
 * Client-side vein mining, run from the end of each client tick. While the mining key is held and
 * the player has mining progress above zero, the block under the crosshair gives a vein preview,
 * which is outlined in the world and counted in a HUD label. Pressing attack locks that preview
 * and records the held item and slot, then sends MiningPayload messages while attack stays held.
 * Releasing either key, switching item or slot, or losing any enabled condition calls stop, which
 * sends one release. All state is static, shared by the tick handler, HUD, scroll and accessors,
 * and cleared on disconnect and at configuration start.
 */
package fr.ixrerix.sanctuary.client;

import com.mojang.blaze3d.platform.InputConstants;

import fr.ixrerix.sanctuary.SanctuaryMod;
import fr.ixrerix.sanctuary.mining.MiningLimits;
import fr.ixrerix.sanctuary.mining.MiningPayload;
import fr.ixrerix.sanctuary.mining.MiningReach;
import fr.ixrerix.sanctuary.mining.VeinSelection;

import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.event.client.player.ClientPreAttackCallback;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundPunchPacket;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

public final class MiningClient {

	/**
	 * Null until register runs, so every reader checks for null first.
	 */
	private static KeyMapping key;
	/**
	 * Chosen vein rank, kept between 1 and the earned rank.
	 */
	private static int selected = 1;
	/**
	 * Earned rank seen on the previous tick, used to notice a new rank.
	 */
	private static int earnedBefore;
	/**
	 * Numbers each new press; it starts at 0 and wraps from Integer.MAX_VALUE back to 1, so no
	 * sent gesture is 0.
	 */
	private static int gesture;
	/**
	 * Ticks since the last down payload; the heartbeat fires on the fifth.
	 */
	private static int heartbeat;
	/**
	 * Ticks since the last swing and hit sound; these fire on the fourth.
	 */
	private static int animation;
	/**
	 * Anchor block of the running gesture; null means no gesture, and send then does nothing.
	 */
	private static BlockPos active;
	/**
	 * Item and hotbar slot captured when the gesture starts; a change to either ends it.
	 */
	private static Item tool;
	private static int slot;
	/**
	 * Set on the first attack tick while enabled and cleared only when attack or the mining key is
	 * released, so a press that began on nothing cannot start later when the aim moves onto a
	 * block.
	 */
	private static boolean engaged;
	/**
	 * Snapshot of the preview taken when the gesture starts.
	 */
	private static List<BlockPos> locked = List.of();
	private static List<BlockPos> preview = List.of();

	private MiningClient() {}

	public static void register(KeyMapping.Category category) {
		key = KeyMappingHelper.registerKeyMapping(new KeyMapping(
				"sanctuary.mining.key",
				InputConstants.Type.KEYBOARD,
				21,
				category
		));
		// Returning true cancels the vanilla attack while mining is enabled, and stopDestroyBlock
		// drops any vanilla breaking progress.
		ClientPreAttackCallback.EVENT.register((client, player, clicks) -> {
			if (!enabled(client)) {
				return false;
			}
			client.gameMode.stopDestroyBlock();
			return true;
		});
		ClientTickEvents.END_CLIENT_TICK.register(MiningClient::update);
		// Clearing state on disconnect and at configuration start keeps a selection from carrying
		// into the next connection.
		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> reset());
		ClientConfigurationConnectionEvents.INIT.register((handler, client) -> reset());
		HudElementRegistry.addLast(SanctuaryMod.id("mining_selection"), (graphics, delta) -> {
			if (!enabled(Minecraft.getInstance()) || BuildingClient.previewMode(Minecraft.getInstance())) {
				return;
			}
			Component text = preview.isEmpty()
					? label("no_target")
					: label("selection", preview.size(), MiningLimits.blocks(selected));
			Font font = Minecraft.getInstance().font;
			// Centres the label and puts it 17 pixels below the screen centre, e.g. a 400-wide GUI
			// and a 60-wide text give x = 170; the backdrop pads 4 pixels on each side and 3 above
			// and below the 9-pixel text line.
			int x = (graphics.guiWidth() - font.width(text)) / 2;
			int y = graphics.guiHeight() / 2 + 17;
			graphics.fill(x - 4, y - 3, x + font.width(text) + 4, y + 9 + 3, 0xA0101720);
			graphics.text(font, text, x, y, 0xFFFFD078);
		});
	}

	private static boolean enabled(Minecraft client) {
		return key != null && key.isDown()
				&& ProgressionClient.active()
				&& ProgressionClient.progress.mining() > 0
				&& client.player != null && client.player.isAlive() && !client.player.isSpectator()
				&& client.level != null && client.gui.screen() == null && client.isWindowActive()
				&& ClientPlayNetworking.canSend(MiningPayload.TYPE);
	}

	private static void update(Minecraft client) {
		if (client.player == null || client.level == null) {
			reset();
			return;
		}
		int earned = ProgressionClient.active() ? ProgressionClient.progress.mining() : 0;
		// A new rank is followed only if nothing was earned before or the player was already at
		// the old maximum: earnedBefore 2, selected 2 and earned 3 give 3, but a selected 1 stays
		// 1.
		if (earned > earnedBefore && (earnedBefore == 0 || selected == earnedBefore)) {
			selected = earned;
		}
		earnedBefore = earned;
		selected = MiningLimits.requested(selected, earned);
		// Letting go of attack or the mining key ends the engagement, and stop sends the release.
		if (!client.options.keyAttack.isDown() || key == null || !key.isDown()) {
			engaged = false;
			stop();
		}
		// engaged is left as it is here, so a press that stays held does not start a new gesture
		// when the conditions come back.
		if (!enabled(client)) {
			stop();
			preview = List.of();
			return;
		}
		// Switching item or slot mid-gesture cancels it; engaged stays true, so nothing restarts
		// until attack is released.
		if (active != null && (client.player.getMainHandItem().getItem() != tool
				|| client.player.getInventory().getSelectedSlot() != slot)) {
			stop();
		}
		if (BuildingClient.previewMode(client)) {
			stop();
			preview = List.of();
			return;
		}

		// A target counts only when a block is hit inside MiningReach with no extra margin.
		BlockPos target = client.hitResult instanceof BlockHitResult hit
				&& hit.getType() != HitResult.Type.MISS
				&& MiningReach.within(client.player, hit.getBlockPos(), 0.0D)
				? hit.getBlockPos() : null;
		// While engaged, keep showing the locked selection minus blocks already broken.
		preview = engaged
				? locked.stream().filter(pos -> !client.level.getBlockState(pos).isAir()).toList()
				: target == null ? List.of() : VeinSelection.preview(client.level, target, selected);
		MiningPreviewRenderer.collect(client, preview, 0xFFE4B85F);
		// Without attack held, this tick only refreshes the preview.
		if (!client.options.keyAttack.isDown()) {
			return;
		}
		if (!engaged) {
			engaged = true;
			// A press that starts with no target or an empty preview still sets engaged, so it
			// does nothing until released.
			if (target == null || preview.isEmpty()) {
				return;
			}
			active = target.immutable();
			locked = List.copyOf(preview);
			tool = client.player.getMainHandItem().getItem();
			slot = client.player.getInventory().getSelectedSlot();
			gesture = gesture == Integer.MAX_VALUE ? 1 : gesture + 1;
			heartbeat = 0;
			animation = 0;
			// Drops vanilla breaking progress before the server takes over the gesture.
			client.gameMode.stopDestroyBlock();
			send(true);
			swing(client);
		} else if (active != null && ++heartbeat >= 5) {
			heartbeat = 0;
			send(true);
		}
		// Every fourth tick, until each locked block is broken, swings and plays the anchor
		// block's hit sound at 0.30 volume and 0.6 of its pitch.
		if (active != null && !preview.isEmpty() && ++animation >= 4) {
			animation = 0;
			swing(client);
			BlockState state = client.level.getBlockState(active);
			SoundType sound = state.getSoundType();
			client.level.playLocalSound(active, sound.getHitSound(), SoundSource.PLAYERS, 0.30f, sound.getPitch() * 0.6f, false);
		}
	}

	private static void swing(Minecraft client) {
		// Plays the swing locally and sends the punch packet so the server sees it as well.
		client.player.swing(InteractionHand.MAIN_HAND, client.player.getMainHandItem().getAttackAnimation(), false);
		client.player.connection.send(ServerboundPunchPacket.INSTANCE);
	}

	/**
	 * Returns true to consume the scroll while enabled; during an engagement the scroll is
	 * swallowed with no change. Each notch moves one rank, clamped to 1 through the earned rank,
	 * and a real change stops the running gesture. With selected 3 and progress 3, scrolling up
	 * keeps 3 and only shows the overlay again.
	 */
	public static boolean scroll(double amount) {
		Minecraft client = Minecraft.getInstance();
		if (!enabled(client) || amount == 0.0D) {
			return false;
		}
		if (engaged) {
			return true;
		}
		int next = Math.clamp(selected + (amount > 0.0D ? 1 : -1), 1, ProgressionClient.progress.mining());
		if (next != selected) {
			stop();
			selected = next;
		}
		client.player.sendOverlayMessage(label("size", selected, MiningLimits.blocks(selected)));
		return true;
	}

	private static void send(boolean down) {
		if (active == null || !ClientPlayNetworking.canSend(MiningPayload.TYPE)) {
			return;
		}
		ClientPlayNetworking.send(new MiningPayload(gesture, down, active, selected));
	}

	/**
	 * Sends the release only when a gesture is running; engaged, preview and the gesture counter
	 * stay as they are.
	 */
	private static void stop() {
		if (active != null) {
			send(false);
		}
		active = null;
		tool = null;
		locked = List.of();
		heartbeat = 0;
		animation = 0;
	}

	/**
	 * Clears everything but key and gesture, and sends no release because the connection is gone
	 * or being set up.
	 */
	private static void reset() {
		active = null;
		tool = null;
		preview = List.of();
		locked = List.of();
		selected = 1;
		earnedBefore = 0;
		heartbeat = 0;
		animation = 0;
		engaged = false;
	}

	public static Component label(String name, Object... arguments) {
		return Component.translatable("sanctuary.mining." + name, arguments);
	}

	public static boolean modifierDown() {
		return key != null && key.isDown();
	}

	public static Component modifierLabel() {
		// Falls back to a literal label while the key is not registered yet.
		return key == null ? Component.literal("R") : key.getTranslatedKeyMessage();
	}

	public static Component controls() {
		return label("controls", key == null ? Component.literal("R") : key.getTranslatedKeyMessage());
	}

	public static int previewSize() {
		return preview.size();
	}

	public static int selectedRank() {
		return selected;
	}
}
