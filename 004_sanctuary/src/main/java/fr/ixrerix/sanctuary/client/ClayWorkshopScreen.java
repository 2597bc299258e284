/*
 * Lets the player pick a model file from the creation library, turns it off the client thread into
 * a miniature voxel sculpture, and previews it as an enlarged statue item built from that
 * sculpture and the stack in menu slot 0. init lists files four per page and rebuilds every widget
 * on paging or refresh. load runs GlbModel and StatueVoxelizer on the worker thread and hands the
 * result back to the client thread, where a generation token drops stale results. containerTick
 * sends the chosen sculpture to the server in a Select packet after a short delay, and rebuilds
 * the preview only when the sculpture or that stack changes.
 */
package fr.ixrerix.sanctuary.client;

import com.mojang.blaze3d.Blaze3D;

import fr.ixrerix.sanctuary.plans.ClayWorkshopMenu;
import fr.ixrerix.sanctuary.plans.CreationLibrary;
import fr.ixrerix.sanctuary.plans.GlbModel;
import fr.ixrerix.sanctuary.plans.Statuary;
import fr.ixrerix.sanctuary.plans.StatuaryEntity;
import fr.ixrerix.sanctuary.plans.StatueVoxelizer;
import fr.ixrerix.sanctuary.plans.VoxelSculpture;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class ClayWorkshopScreen extends AbstractContainerScreen<ClayWorkshopMenu> {
    /**
     * A single daemon thread runs model loads one after another and does not keep the JVM alive at
     * exit.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Sanctuary clay models");
        t.setDaemon(true);
        return t;
    });

    private List<Path> files = List.of();
    /**
     * generation rises with each load and when the screen is removed, so a finished load whose
     * captured token no longer matches is ignored; ticks only counts while pending is set.
     */
    private int page, generation, ticks;
    private boolean busy, pending;
    /**
     * previewSource is the sculpture the current preview was built from, compared with source by
     * identity each tick.
     */
    private VoxelSculpture source, previewSource;
    private ItemStack preview = ItemStack.EMPTY, lastClay = ItemStack.EMPTY;
    private Component status = text("choose_model");
    private Button rotate;

    public ClayWorkshopScreen(ClayWorkshopMenu menu, Inventory inv, Component title) {
        super(menu, inv, title, 310, 242);
        inventoryLabelX = 138;
        inventoryLabelY = 130;
    }

    public static Component text(String key, Object... args) {
        return Component.translatable("sanctuary.statuary." + key, args);
    }

    /**
     * The tooltip adds the model name only when the statue stack carries a sculpture, and the
     * model id only in advanced tooltips.
     */
    public static void register() {
        MenuScreens.register(Statuary.MENU, ClayWorkshopScreen::new);
        StatuaryRenderer.register();
        ItemTooltipCallback.EVENT.register((stack, context, flags, lines) -> {
            if (!stack.is(Statuary.ITEM)) return;
            VoxelSculpture sculpture = StatuaryEntity.sculpture(stack);
            if (sculpture != null) {
                lines.add(text("model_name", sculpture.name()));
                if (flags.isAdvanced()) lines.add(Component.literal(sculpture.modelId()));
            }
        });
    }

    @Override
    protected void init() {
        super.init();
        try {
            files = CreationLibrary.files(CreationLibrary.Kind.MODEL);
        } catch (Exception e) {
            // If listing fails, files keeps its previous list and the error text replaces the
            // status.
            status = ModelImportErrors.message(e);
        }
        // Keeps the page within the last one that has files: 9 files give a last page of (9 - 1) /
        // 4 = 2, and with no files (-1) / 4 truncates to 0.
        page = Math.min(page, Math.max(0, (files.size() - 1) / 4));
        // Up to four file buttons per page, 18 pixels apart; the loop stops early on a short last
        // page.
        for (int i = 0; i < 4; i++) {
            int at = page * 4 + i;
            if (at >= files.size()) break;
            Path file = files.get(at);
            var label = Component.literal(file.getFileName().toString());
            var b = addRenderableWidget(Button.builder(label, ignored -> load(file))
                    .bounds(leftPos + 10, topPos + 29 + i * 18, 128, 17).build());
            b.setTooltip(Tooltip.create(label));
        }
        var previous = addRenderableWidget(Button.builder(Component.literal("←"), ignored -> {
            page--;
            rebuildWidgets();
        }).bounds(leftPos + 10, topPos + 103, 22, 18).build());
        previous.active = page > 0;
        addRenderableWidget(Button.builder(text("folder"), ignored -> folder())
                .bounds(leftPos + 35, topPos + 103, 78, 18).build());
        var next = addRenderableWidget(Button.builder(Component.literal("→"), ignored -> {
            page++;
            rebuildWidgets();
        }).bounds(leftPos + 116, topPos + 103, 22, 18).build());
        next.active = (page + 1) * 4 < files.size();
        addRenderableWidget(Button.builder(text("refresh"), ignored -> rebuildWidgets())
                .bounds(leftPos + 10, topPos + 123, 128, 18).build());
        // Rotating replaces the sculpture and marks it pending, so the rotated version is sent on
        // a later tick.
        rotate = addRenderableWidget(Button.builder(text("rotate"), ignored -> {
            if (source != null) {
                source = source.rotate();
                pending = true;
            }
        }).bounds(leftPos + 215, topPos + 112, 92, 18).build());
        rotate.active = source != null && !busy;
    }

    private void folder() {
        try {
            Files.createDirectories(CreationLibrary.directory());
            Blaze3D.openPath(CreationLibrary.directory());
        } catch (Exception e) {
            status = ModelImportErrors.message(e);
        }
    }

    /**
     * Calls made while a load is running are ignored. The result is applied only if no newer load
     * or removal happened, this screen is still shown and the player still has this menu open.
     */
    public void load(Path file) {
        if (busy) return;
        busy = true;
        status = text("working");
        int token = ++generation;
        CompletableFuture.supplyAsync(() -> {
            try {
                GlbModel.Asset asset = GlbModel.load(file);
                return VoxelSculpture.of(asset.id(), asset.name(),
                        StatueVoxelizer.miniature(asset.faces()));
            } catch (Exception e) {
                // Wrapping in CompletionException keeps the original exception as the cause, which
                // getCause recovers below.
                throw new CompletionException(e);
            }
        }, WORKER).whenComplete((sculpture, error) -> Minecraft.getInstance().execute(() -> {
            if (token != generation || minecraft.gui.screen() != this
                    || minecraft.player == null || minecraft.player.containerMenu != menu) return;
            busy = false;
            if (error != null) status = ModelImportErrors.message(error.getCause());
            else {
                source = sculpture;
                pending = true;
                status = text("ready", sculpture.name());
            }
        }));
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        rotate.active = source != null && !busy;
        // A Select goes out once pending has been seen on five ticks and carries the source at
        // that moment, so several rotations within those ticks are sent as one packet.
        if (pending && ++ticks >= 5) {
            ticks = 0;
            pending = false;
            ClientPlayNetworking.send(new ClayWorkshopMenu.Select(menu.containerId, menu.view.token(), source));
        }
        ItemStack clay = menu.getSlot(0).getItem();
        // lastClay holds a copy, so later changes to the slot's own stack cannot alter this
        // comparison.
        if (previewSource != source || !ItemStack.matches(lastClay, clay)) {
            previewSource = source;
            lastClay = clay.copy();
            VoxelSculpture colored = ClayWorkshopMenu.material(source, clay);
            // When material returns null the uncolored source is previewed; with no source the
            // preview is empty.
            preview = source == null ? ItemStack.EMPTY : StatuaryEntity.item(colored == null ? source : colored);
        }
    }

    public void onFilesDrop(List<Path> files) {
        if (!files.isEmpty()) load(files.getFirst());
    }

    @Override
    public void removed() {
        // Bumping generation makes any load still running finish without effect.
        generation++;
        super.removed();
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float partial) {
        g.fill(leftPos, topPos, leftPos + imageWidth, topPos + 142, 0xFFE2DDD3);
        g.fill(leftPos + 2, topPos + 2, leftPos + imageWidth - 2, topPos + 140, 0xFFC6C6C6);
        g.fill(leftPos + 147, topPos + 24, leftPos + imageWidth - 10, topPos + 87, 0xFF92958E);
        for (Slot slot : menu.slots) {
            // Slots with x at or below -1000 are treated as hidden and get no frame.
            if (slot.x > -1000) g.blitSprite(RenderPipelines.GUI_TEXTURED,
                    Identifier.withDefaultNamespace("container/slot"), leftPos + slot.x - 1, topPos + slot.y - 1, 18, 18);
        }
        if (!preview.isEmpty()) {
            g.pose().pushMatrix();
            g.pose().translate(leftPos + 195, topPos + 28);
            g.pose().scale(3.5F, 3.5F);
            g.item(preview, 0, 0);
            g.pose().popMatrix();
        }
        g.text(font, Component.literal("→"), leftPos + 254, topPos + 97, 0xFF404040, false);
        // The status wraps at 128 pixels and at most four lines are drawn, starting at y 150 below
        // the 142-pixel panel.
        var detail = font.split(status, 128);
        for (int i = 0; i < Math.min(4, detail.size()); i++) {
            g.text(font, detail.get(i), leftPos + 10, topPos + 150 + i * font.lineHeight, 0xFFE7E7E7);
        }
        if (files.isEmpty()) g.text(font, text("empty"), leftPos + 10, topPos + 32, 0xFF404040, false);
    }

    protected void extractLabels(GuiGraphicsExtractor g, int mx, int my) {
        g.text(font, title, 10, 8, 0xFF303030, false);
        g.text(font, text("input"), 203, 80, 0xFF303030, false);
        // The output label is right-aligned 10 pixels in from the image's right edge.
        g.text(font, text("output"), imageWidth - 10 - font.width(text("output")), 80, 0xFF303030, false);
    }

    public boolean busy() {
        return busy;
    }

    public VoxelSculpture selected() {
        return source;
    }
}
