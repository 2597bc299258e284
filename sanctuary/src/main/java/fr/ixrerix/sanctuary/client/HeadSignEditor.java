/*
 * Opens the vanilla sign editor for a sign another entity wears on its head when an Open payload
 * arrives. When the screen is removed, the edited lines go back as a Write payload carrying the
 * request's token. open builds a detached sign block entity from the worn stack and wraps it in a
 * Session shared by a standing and a hanging screen subclass. Each tick the session checks that
 * the wearer still exists, is alive, is in reach and still wears the same sign, and closes the
 * screen otherwise.
 */
package fr.ixrerix.sanctuary.client;

import fr.ixrerix.sanctuary.cosmetics.HeadCosmeticData;
import fr.ixrerix.sanctuary.cosmetics.HeadCosmeticPayloads;
import fr.ixrerix.sanctuary.cosmetics.HeadCosmeticService;

import java.util.stream.StreamSupport;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.HangingSignEditScreen;
import net.minecraft.client.gui.screens.inventory.SignEditScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.HangingSignBlock;
import net.minecraft.world.level.block.SignBlock;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignTextSlot;
import net.minecraft.world.level.block.state.BlockState;

public final class HeadSignEditor {

    private HeadSignEditor() {
    }

    /**
     * Requests are ignored when there is no player or level, when they name the local player as
     * the target, or when the stack's block is not a sign.
     */
    public static void open(HeadCosmeticPayloads.Open request) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null
                || minecraft.level == null
                || minecraft.player.getUUID().equals(request.target())) {
            return;
        }
        BlockState state = HeadCosmeticData.state(request.sign());
        if (state == null || !(state.getBlock() instanceof SignBlock block)) {
            return;
        }
        // The sign block entity is positioned at the player's block position, attached to the
        // client level and filled from the stack's components, so the edit screen has text to work
        // on.
        SignBlockEntity sign = (SignBlockEntity) block.newBlockEntity(minecraft.player.blockPosition(), state);
        sign.setLevel(minecraft.level);
        sign.applyComponentsFromItemStack(request.sign());
        // The request's front flag chooses which side is edited.
        Session session = new Session(
                request,
                sign,
                request.front() ? SignTextSlot.FRONT : SignTextSlot.BACK);
        // Hanging signs get the hanging editor and all other signs get the standing one.
        minecraft.gui.setScreen(block instanceof HangingSignBlock
                ? new Hanging(session)
                : new Standing(session));
    }

    private record Session(
            HeadCosmeticPayloads.Open request,
            SignBlockEntity sign,
            SignTextSlot slot) {

        /**
         * Text input stops first. Then, if a connection exists, the edited side's lines are sent
         * as plain strings, filtered according to the client setting, which drops their styling.
         */
        void removed(Screen screen) {
            Minecraft minecraft = Minecraft.getInstance();
            minecraft.textInputManager().stopTextInput(screen);
            if (minecraft.getConnection() != null) {
                ClientPlayNetworking.send(new HeadCosmeticPayloads.Write(
                        this.request.token(),
                        this.sign.getText(this.slot)
                                .getMessages(minecraft.isTextFilteringEnabled())
                                .stream()
                                .map(Component::getString)
                                .toList()));
            }
        }

        void tick(Screen screen) {
            Minecraft minecraft = Minecraft.getInstance();
            // The wearer is found by UUID among the entities the level renders, scanning them each
            // tick; non-living matches are skipped.
            LivingEntity target = minecraft.level == null
                    ? null
                    : StreamSupport.stream(minecraft.level.entitiesForRendering().spliterator(), false)
                            .filter(entity -> entity instanceof LivingEntity
                                    && entity.getUUID().equals(this.request.target()))
                            .map(LivingEntity.class::cast)
                            .findFirst()
                            .orElse(null);
            // The editor closes when there is no player, the wearer is gone or dead, its cosmetic
            // bounds are out of interaction range, or the worn appearance no longer matches the
            // requested sign stack.
            if (minecraft.player == null
                    || target == null
                    || !target.isAlive()
                    || !minecraft.player.isWithinEntityInteractionRange(
                            HeadCosmeticService.bounds(target),
                            0.0D)
                    || !ItemStack.matches(
                            this.request.sign(),
                            HeadCosmeticService.appearance(target))) {
                screen.onClose();
            }
        }
    }

    /**
     * Standing-sign editor whose removed and tick go to the shared Session; these overrides do not
     * call the superclass versions.
     */
    private static final class Standing extends SignEditScreen {

        private final Session session;

        Standing(Session session) {
            super(
                    session.sign,
                    session.slot,
                    Minecraft.getInstance().isTextFilteringEnabled());
            this.session = session;
        }

        @Override
        public void removed() {
            this.session.removed(this);
        }

        @Override
        public void tick() {
            this.session.tick(this);
        }
    }

    /**
     * Hanging-sign editor with the same routing of removed and tick to the Session.
     */
    private static final class Hanging extends HangingSignEditScreen {

        private final Session session;

        Hanging(Session session) {
            super(
                    session.sign,
                    session.slot,
                    Minecraft.getInstance().isTextFilteringEnabled());
            this.session = session;
        }

        @Override
        public void removed() {
            this.session.removed(this);
        }

        @Override
        public void tick() {
            this.session.tick(this);
        }
    }
}
