/*
 * Opens the vanilla editing screen for a block whose state, position and data the server sends in
 * a HeadBlockEditor.Open payload. The receiver runs its work through the client's execute. It
 * builds a fresh block entity from the payload's block state and position, loads the payload's
 * data into it, and then picks the screen that matches the entity's type: command, structure,
 * jigsaw, test or test instance block. If there is no level, the block has no block entity, or the
 * type is none of these, it returns early and the current screen stays open.
 */
package fr.ixrerix.sanctuary.client;

import fr.ixrerix.sanctuary.cosmetics.HeadBlockEditor;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.CommandBlockEditScreen;
import net.minecraft.client.gui.screens.inventory.JigsawBlockEditScreen;
import net.minecraft.client.gui.screens.inventory.StructureBlockEditScreen;
import net.minecraft.client.gui.screens.inventory.TestBlockEditScreen;
import net.minecraft.client.gui.screens.inventory.TestInstanceBlockEditScreen;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.CommandBlockEntity;
import net.minecraft.world.level.block.entity.JigsawBlockEntity;
import net.minecraft.world.level.block.entity.StructureBlockEntity;
import net.minecraft.world.level.block.entity.TestBlockEntity;
import net.minecraft.world.level.block.entity.TestInstanceBlockEntity;
import net.minecraft.world.level.storage.TagValueInput;

/**
 * Holds only the static register call; the private constructor keeps it from being instantiated.
 */
public final class HeadBlockEditorClient {
    private HeadBlockEditorClient() {
    }

    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(HeadBlockEditor.Open.TYPE, (payload, context) -> context.client().execute(() -> {
            Minecraft minecraft = context.client();
            if (minecraft.level == null) {
                return;
            }
            Block block = payload.state().getBlock();
            if (!(block instanceof EntityBlock entityBlock)) {
                return;
            }
            // A standalone block entity is created at the payload position instead of being read
            // from the level, so the editor works on this copy built from the payload.
            BlockEntity blockEntity = entityBlock.newBlockEntity(payload.pos(), payload.state());
            if (blockEntity == null) {
                return;
            }
            // The entity gets the client level and is then filled from the payload's tag, using
            // the level's registry access to decode components; load problems are discarded
            // instead of being reported.
            blockEntity.setLevel(minecraft.level);
            blockEntity.loadWithComponents(TagValueInput.create(
                    ProblemReporter.DISCARDING,
                    minecraft.level.registryAccess(),
                    payload.data()
            ));
            // Any block entity type not listed maps to null, which ends the handler without
            // changing the screen.
            Screen screen = switch (blockEntity) {
                case CommandBlockEntity editor -> new CommandBlockEditScreen(editor);
                case StructureBlockEntity editor -> new StructureBlockEditScreen(editor);
                case JigsawBlockEntity editor -> new JigsawBlockEditScreen(editor);
                case TestBlockEntity editor -> new TestBlockEditScreen(editor);
                case TestInstanceBlockEntity editor -> new TestInstanceBlockEditScreen(editor);
                default -> null;
            };
            if (screen == null) {
                return;
            }
            minecraft.gui.setScreen(screen);
            // updateGui runs after setScreen, so the screen has been initialised before it is
            // filled from the loaded command block entity.
            if (screen instanceof CommandBlockEditScreen commandScreen) {
                commandScreen.updateGui();
            }
        }));
    }
}
