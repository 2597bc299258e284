package fr.ixrerix.sanctuary.multiblock;

import fr.ixrerix.sanctuary.SanctuaryMod;
import fr.ixrerix.sanctuary.mixin.MultiblockFurnaceAccess;

import java.util.List;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.menu.v1.ExtendedMenuProvider;
import net.fabricmc.fabric.api.menu.v1.ExtendedMenuType;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;

/**
 * Multiblock machines built from barrels or furnaces: assembly with the golden wrench, the
 * shared menu, dissolution when a member goes missing, and the cooking tick of furnace machines.
 *
 * Server side only throughout.
 */
public final class Multiblocks {
    public static Component text(String key, Object... args) {
        return Component.translatable("sanctuary.multiblock." + key, args);
    }

    /** The golden wrench, which assembles, opens and separates multiblocks. */
    public static final Item WRENCH = Registry.register(BuiltInRegistries.ITEM, SanctuaryMod.id("golden_wrench"),
            new GoldenWrench.Tool(new Item.Properties().stacksTo(1)
                    .component(net.minecraft.core.component.DataComponents.LORE,
                            new net.minecraft.world.item.component.ItemLore(
                                    List.of(Component.translatable("sanctuary.wrench.rotate_help"))))
                    .setId(ResourceKey.create(Registries.ITEM, SanctuaryMod.id("golden_wrench")))));

    /** Epic, glinting variant of the wrench. */
    public static final Item STEVE_WRENCH = Registry.register(BuiltInRegistries.ITEM, SanctuaryMod.id("steve_wrench"),
            new GoldenWrench.Tool(new Item.Properties().stacksTo(1).rarity(Rarity.EPIC)
                    .component(net.minecraft.core.component.DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true)
                    .component(net.minecraft.core.component.DataComponents.LORE,
                            new net.minecraft.world.item.component.ItemLore(
                                    List.of(Component.translatable("sanctuary.wrench.steve_power"),
                                            Component.translatable("sanctuary.wrench.steve_help"))))
                    .setId(ResourceKey.create(Registries.ITEM, SanctuaryMod.id("steve_wrench")))));

    /** Menu type shared by every multiblock; its opening data is a {@link MultiblockMenu.View}. */
    public static final MenuType<MultiblockMenu> MENU = Registry.register(BuiltInRegistries.MENU,
            SanctuaryMod.id("multiblock"), new ExtendedMenuType<>(
                    (id, inventory, view) -> new MultiblockMenu(id, inventory, view), MultiblockMenu.View.CODEC));

    /** Registers the wrench handling, the menu packets, the machine tick and the related features. */
    public static void register() {
        FourneauAppearance.register();
        GoldenWrench.register();
        SuperPistons.register();
        Metatable.register();
        CreativeModeTabEvents.modifyOutputEvent(net.minecraft.world.item.CreativeModeTabs.TOOLS_AND_UTILITIES).register(out -> {
            out.accept(WRENCH);
            out.accept(STEVE_WRENCH);
        });
        UseBlockCallback.EVENT.register((player, world, hand, hit) -> {
            boolean usingWrench = GoldenWrench.isWrench(player.getItemInHand(hand));
            // The client only predicts: a wrench use reports success so the hand swings, anything
            // else passes; all decisions are made on the server.
            if (world.isClientSide())
                return usingWrench ? InteractionResult.SUCCESS : InteractionResult.PASS;
            if (!(player instanceof ServerPlayer p) || p.isSpectator())
                return InteractionResult.PASS;
            var level = p.level();
            var pos = hit.getBlockPos();
            var machine = MultiblockData.get(level).at(pos);
            // Without the wrench, only assembled machines are handled here
            if (!usingWrench && machine == null)
                return InteractionResult.PASS;
            // Crouching with an item in hand keeps the vanilla behaviour on a machine
            if (!usingWrench && p.isShiftKeyDown() && (!p.getMainHandItem().isEmpty() || !p.getOffhandItem().isEmpty()))
                return InteractionResult.PASS;
            // Failing here stops vanilla handling too, so protected positions cannot be opened by
            // falling through.
            if (!level.mayInteract(p, pos) || !p.mayUseItemAt(pos, hit.getDirection(), p.getItemInHand(hand)))
                return InteractionResult.FAIL;
            if (usingWrench) {
                if (!GoldenWrench.allowed(p, pos, hand, hit.getDirection()))
                    return InteractionResult.FAIL;
                // Handlers are tried in order and the first that returns true takes the use; the
                // wrench's own change runs only when none did.
                if (!Metatable.wrench(p, pos))
                    if (!SuperPistons.wrench(p, pos, hit.getDirection()))
                        if (!useWrench(p, pos, hit.getDirection()))
                            // No handler took the use: fall back to the wrench's own change
                            GoldenWrench.change(p, pos, hand, hit.getDirection());
                return InteractionResult.SUCCESS;
            }
            if (!ready(level, machine) || !accessible(p, machine)) {
                p.sendSystemMessage(text("unavailable"), true);
                return InteractionResult.SUCCESS;
            }
            open(p, machine, pos, 0, "", 0);
            return InteractionResult.SUCCESS;
        });
        PayloadTypeRegistry.serverboundPlay().register(MultiblockMenu.Change.TYPE, MultiblockMenu.Change.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(MultiblockMenu.Change.TYPE, (packet, context) -> context.server().execute(() -> {
            var p = context.player();
            // The packet applies only if the player still has the same menu open, matching
            // container id, so stale packets for a closed menu are ignored.
            if (p.containerMenu instanceof MultiblockMenu menu && menu.containerId == packet.menu())
                menu.change(p, packet.page(), packet.query(), packet.section(), packet.localizedItems());
        }));
        ServerTickEvents.END_LEVEL_TICK.register(level -> {
            var data = MultiblockData.get(level);
            for (var m : data.all()) {
                // Barrel machines are only checked once every 20 ticks; furnace machines every tick
                if (!m.furnace() && level.getGameTime() % 20 != 0)
                    continue;
                var state = state(level, m);
                // A negative state means a loaded member changed or lost its container, so the
                // machine is dissolved at once; state 0 (some member unloaded) keeps the machine
                // but skips cooking.
                if (state < 0) {
                    dissolve(level, m);
                    continue;
                }
                // Cooking only runs while every member is ticking
                else if (state > 0 && m.furnace() && m.members().stream().allMatch(level::shouldTickBlocksAt))
                    MultiblockCooking.tick(level, m);
            }
        });
        // Drops any pending assembly preview of the departing player.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> PREVIEWS.remove(handler.player));
    }

    /**
     * {@code -1} if a loaded member is the wrong block or lost its container, {@code 0} if some
     * member is unloaded, {@code 1} if the machine is complete.
     */
    public static int state(ServerLevel level, MultiblockData.Machine m) {
        boolean unloaded = false;
        for (var pos : m.members()) {
            // An unloaded member is not read, since looking it up would load or misreport it; it
            // only turns a complete result into 0, while a wrong loaded member still returns -1
            // straight away.
            if (!level.hasChunkAt(pos)) {
                unloaded = true;
                continue;
            }
            var expected = m.furnace() ? net.minecraft.world.level.block.Blocks.FURNACE
                    : net.minecraft.world.level.block.Blocks.BARREL;
            if (!level.getBlockState(pos).is(expected) || !(level.getBlockEntity(pos) instanceof net.minecraft.world.level.block.entity.BaseContainerBlockEntity))
                return -1;
        }
        return unloaded ? 0 : 1;
    }

    /** Whether the machine is the one registered at its origin and is complete. */
    public static boolean ready(ServerLevel level, MultiblockData.Machine m) {
        // Comparing identity with the machine registered at the origin rejects a stale machine
        // object that was removed or replaced in the data.
        return m != null && MultiblockData.get(level).at(m.origin()) == m && state(level, m) == 1;
    }

    /** Whether the player may interact with and open every member container. */
    public static boolean accessible(ServerPlayer p, MultiblockData.Machine machine) {
        for (var pos : machine.members())
            if (!p.level().mayInteract(p, pos) || !(p.level().getBlockEntity(pos) instanceof net.minecraft.world.level.block.entity.BaseContainerBlockEntity part)
                    || !part.canOpen(p))
                return false;
        return true;
    }

    /** Every viewer of the machine leaves its menu, the common handler or a native stock. */
    public static void closeViewers(ServerLevel level, MultiblockData.Machine machine) {
        var members = new java.util.HashSet<>(machine.members());
        for (var p : level.players()) {
            var menu = p.containerMenu;
            if (menu == p.inventoryMenu)
                continue;
            // A viewer counts as ours when its shared menu belongs to this machine in this level;
            // native counts when any slot is backed by a block entity still installed at a member
            // position, so screens of removed block entities are left alone.
            boolean ours = menu instanceof MultiblockMenu m && m.stock != null
                    && m.stock.level == level && m.stock.machine.id().equals(machine.id());
            boolean native_ = menu.slots.stream().anyMatch(slot -> slot.container instanceof net.minecraft.world.level.block.entity.BlockEntity be
                    && be.getLevel() == level && members.contains(be.getBlockPos())
                    && level.getBlockEntity(be.getBlockPos()) == be);
            if (ours || native_)
                p.closeContainer();
        }
    }

    /** Unregisters the machine, closing its viewers and restoring its appearance. */
    public static void dissolve(ServerLevel level, MultiblockData.Machine machine) {
        // Viewers are closed before the machine leaves the data, so no open shared menu outlives
        // its registration.
        closeViewers(level, machine);
        MultiblockData.get(level).remove(machine);
        FourneauAppearance.changed(level, machine, false);
        // Sync each loaded furnace's lit state with its remaining heat
        if (machine.furnace())
            for (var pos : machine.members())
                if (level.hasChunkAt(pos) && level.getBlockEntity(pos) instanceof net.minecraft.world.level.block.entity.FurnaceBlockEntity furnace) {
                    // Each furnace's lit property follows its remaining heat; the block is only
                    // rewritten when the value differs, avoiding needless updates.
                    var lit = ((MultiblockFurnaceAccess) furnace).sanctuary$heat() > 0;
                    var furnaceState = furnace.getBlockState();
                    if (furnaceState.getValue(net.minecraft.world.level.block.AbstractFurnaceBlock.LIT) != lit)
                        level.setBlockAndUpdate(pos, furnaceState.setValue(net.minecraft.world.level.block.AbstractFurnaceBlock.LIT, lit));
                }
    }

    /** Registers the machine if it is complete and the player may use every member. */
    public static boolean assemble(ServerPlayer p, MultiblockData.Machine machine) {
        if (state(p.level(), machine) != 1 || !accessible(p, machine))
            return false;
        // Every member must accept a wrench use by this player, not just the clicked block, so
        // protection on any member blocks assembly.
        for (var pos : machine.members())
            if (!p.mayUseItemAt(pos, Direction.UP, new ItemStack(WRENCH)))
                return false;
        // Adding can be refused by the data, in which case nothing else changes.
        if (!MultiblockData.get(p.level()).add(machine))
            return false;
        // Screens opened on individual members are closed once they become part of the machine.
        closeViewers(p.level(), machine);
        FourneauAppearance.changed(p.level(), machine, true);
        return true;
    }

    /** A pending assembly shown to a player, confirmed by a second wrench use until {@code until}. */
    private record Preview(ServerLevel level, BlockPos origin, boolean furnace, long until) {
    }

    /**
     * Weak keys let a player object that is no longer referenced fall out of the map; the
     * disconnect handler also removes the entry explicitly.
     */
    private static final java.util.Map<ServerPlayer, Preview> PREVIEWS = new java.util.WeakHashMap<>();

    /**
     * Wrench use on a barrel or furnace: opens an assembled machine, or separates it when
     * crouching; otherwise previews the single complete candidate around the block and assembles
     * it on a second use. {@code true}: the use was handled; {@code false}: nothing to act on.
     */
    private static boolean useWrench(ServerPlayer p, BlockPos pos, Direction hit) {
        var level = p.level();
        var data = MultiblockData.get(level);
        // An assembled machine: open it, or separate it when crouching
        var machine = data.at(pos);
        if (machine != null) {
            if (!ready(level, machine) || !accessible(p, machine))
                p.sendSystemMessage(text("unavailable"), true);
            else if (p.isShiftKeyDown()) {
                dissolve(level, machine);
                p.sendSystemMessage(text("separated"), true);
            } else
                open(p, machine, pos, 0, "", 0);
            return true;
        }
        var block = level.getBlockState(pos);
        if (!block.is(net.minecraft.world.level.block.Blocks.BARREL) && !block.is(net.minecraft.world.level.block.Blocks.FURNACE))
            return false;
        if (level.getBlockEntity(pos) instanceof net.minecraft.world.level.block.entity.BaseContainerBlockEntity container
                && container.canOpen(p)) {
            if (p.isShiftKeyDown())
                // Crouching: leave the use to the wrench's fallback
                return false;
            var furnace = block.is(net.minecraft.world.level.block.Blocks.FURNACE);
            var candidates = new java.util.ArrayList<MultiblockData.Machine>();
            // The clicked block may sit at any of the 27 positions of a 3x3x3 cube, so every
            // origin from pos minus (2,2,2) up to pos itself is tried; a candidate counts only if
            // all its members are the right block and none already belongs to a machine.
            for (int y = 0; y < 3; y++)
                for (int z = 0; z < 3; z++)
                    for (int x = 0; x < 3; x++) {
                        // Try each origin that keeps the clicked block inside the cube
                        var candidate = new MultiblockData.Machine(java.util.UUID.randomUUID(),
                                pos.offset(-x, -y, -z), furnace, p.getDirection().getOpposite());
                        if (state(level, candidate) == 1
                                && candidate.members().stream().noneMatch(q -> data.at(q) != null))
                            candidates.add(candidate);
                    }
            // Returning false lets the wrench fall back to its own change on a lone barrel or
            // furnace.
            if (candidates.isEmpty()) { // no complete cube around the block
                PREVIEWS.remove(p);
                return false;
            }
            // Two or more complete cubes around the block would make the confirmation ambiguous,
            // so the pending preview is dropped and nothing is assembled until the layout leaves a
            // single cube.
            if (candidates.size() != 1) { // several cubes possible: no preview
                PREVIEWS.remove(p);
                p.sendSystemMessage(text("ambiguous"), true);
                return true;
            }
            var candidate = candidates.getFirst();
            var preview = PREVIEWS.remove(p);
            // The preview must match the level, origin, kind and deadline; any mismatch, including
            // a different cube found on the second use, replaces the preview instead of
            // assembling. It is removed first, so a third use starts over.
            if (preview != null && preview.level == level && preview.origin.equals(candidate.origin())
                    && preview.furnace == furnace && preview.until >= level.getGameTime()) {
                // A second use on the same candidate before expiry confirms the assembly
                p.sendSystemMessage(text(assemble(p, candidate) ? "assembled" : "unavailable"), true);
                return true;
            }
            // The confirmation window lasts 200 game ticks from this use; the check above accepts
            // a use at exactly the deadline tick.
            PREVIEWS.put(p, new Preview(level, candidate.origin(), furnace, level.getGameTime() + 200));
            // Outline the candidate's edges with particles for this player only
            for (int axis = 0; axis < 3; axis++)
                for (int a = 0; a <= 3; a += 3)
                    for (int b = 0; b <= 3; b += 3)
                        for (int t = 0; t <= 6; t++) {
                            // Each edge of the cube runs 3 blocks and is drawn as 7 points half a
                            // block apart (t from 0 to 6). Rotating the vector through the axes
                            // puts a and b on the fixed corners 0 or 3 and t along the edge,
                            // giving 3 axes times 4 edges, 12 edges in all.
                            var v = new double[] { a * 1.0, b * 1.0, t * 0.5 };
                            level.sendParticles(p, net.minecraft.core.particles.ParticleTypes.END_ROD, false, false,
                                    candidate.origin().getX() + v[(axis + 0) % 3],
                                    candidate.origin().getY() + v[(axis + 1) % 3],
                                    candidate.origin().getZ() + v[(axis + 2) % 3], 1, 0, 0, 0, 0);
                        }
            p.sendSystemMessage(text("confirm", Component.translatable("sanctuary.multiblock." + (furnace ? "furnace" : "barrel"))), false);
        }
        return true;
    }

    /** Opens the shared menu of a machine on the given page, search query and section. */
    public static void open(ServerPlayer p, MultiblockData.Machine m, BlockPos anchor, int initialPage, String initialQuery,
            int initialSection) {
        open(p, m, anchor, initialPage, initialQuery, initialSection, new int[0]);
    }

    /** Same, with the localized items passed on to the view. */
    public static void open(ServerPlayer p, MultiblockData.Machine m, BlockPos anchor, int initialPage, String initialQuery,
            int initialSection, int[] localized) {
        // Checked again here because this entry point can be reached after state or permissions
        // changed.
        if (!ready(p.level(), m) || !accessible(p, m))
            return;
        var stock = new MultiblockContainer(p.level(), m);
        // Generate any pending loot before the contents are shown
        for (var pos : m.members())
            if (p.level().getBlockEntity(pos) instanceof net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity box)
                box.unpackLootTable(p);
        var view = MultiblockMenu.view(stock, initialPage, initialQuery, initialSection, localized);
        p.openMenu(new ExtendedMenuProvider<MultiblockMenu.View>() {
            @Override
            public MultiblockMenu.View getScreenOpeningData(ServerPlayer player) { return view; }

            @Override
            public Component getDisplayName() {
                return Component.translatable("sanctuary.multiblock." + (m.furnace() ? "furnace" : "barrel"));
            }

            @Override
            public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
                // The stock and anchor are captured once, so the menu shows the same container as
                // the opening view.
                return new MultiblockMenu(id, inventory, view, stock, anchor);
            }
        });
    }
}
