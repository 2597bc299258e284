/*
 * Registers a statuary block with its block entity and item, a clay workshop block that opens a
 * menu, and the serverbound Select message that menu sends back. Using a workshop on the server
 * runs open, which checks allowed and builds a View from the position and a fresh random token.
 * The client rebuilds its copy of the menu from that View through MENU. The Select receiver passes
 * a choice to the menu only when the player's open menu id and token both match the packet. Static
 * fields register when the class loads, so BLOCK exists before the item and block entity type that
 * refer to it.
 */
package fr.ixrerix.sanctuary.plans;

import fr.ixrerix.sanctuary.SanctuaryMod;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.menu.v1.ExtendedMenuProvider;
import net.fabricmc.fabric.api.menu.v1.ExtendedMenuType;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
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
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class Statuary {
    public static final Block BLOCK = block("statuary", new SculptureBlock());
    public static final Item ITEM = blockItem("statuary", BLOCK);
    public static final Block WORKSHOP = block("clay_workshop", new WorkshopBlock());
    public static final Item WORKSHOP_ITEM = blockItem("clay_workshop", WORKSHOP);
    /**
     * The type is bound only to BLOCK, so a StatuaryEntity appears only under statuary blocks and
     * never under the workshop.
     */
    public static final BlockEntityType<StatuaryEntity> TYPE = Registry.register(
            BuiltInRegistries.BLOCK_ENTITY_TYPE, SanctuaryMod.id("statuary"),
            new BlockEntityType<>(StatuaryEntity::new, Set.of(BLOCK)));
    /**
     * The client builds its menu from the View decoded with its codec and has no level; the server
     * builds its menu in open with the four-argument constructor.
     */
    public static final MenuType<ClayWorkshopMenu> MENU = Registry.register(BuiltInRegistries.MENU,
            SanctuaryMod.id("clay_workshop"), new ExtendedMenuType<>((id, inv, view) ->
            new ClayWorkshopMenu(id, inv, view), ClayWorkshopMenu.View.CODEC));

    /**
     * Adds the workshop item to the functional blocks creative tab, then registers the Select
     * payload type before its receiver.
     */
    public static void register() {
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.FUNCTIONAL_BLOCKS)
                .register(out -> out.accept(WORKSHOP_ITEM));
        PayloadTypeRegistry.serverboundPlay().register(ClayWorkshopMenu.Select.TYPE, ClayWorkshopMenu.Select.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(ClayWorkshopMenu.Select.TYPE, (packet, context) ->
                context.server().execute(() -> {
                    AbstractContainerMenu current = context.player().containerMenu;
                    // Ignores packets aimed at a menu the player has since closed or replaced:
                    // both the container id and that opening's random token must match.
                    if (current instanceof ClayWorkshopMenu menu && menu.containerId == packet.menu()
                            && menu.view.token().equals(packet.token())) {
                        menu.select(context.player(), packet.sculpture());
                    }
                }));
    }

    /**
     * Server-side gate for using a workshop: same level, alive, not spectating, chunk loaded,
     * block still a workshop, interaction allowed by the level, and closer than 8 blocks to the
     * block's centre (squared distance 7² = 49 passes, 8² = 64 fails). The game-mode block
     * restriction is checked only for server players.
     */
    public static boolean allowed(Player player, Level level, BlockPos pos) {
        return player.level() == level && player.isAlive() && !player.isSpectator() && level.hasChunkAt(pos)
                && level.getBlockState(pos).is(WORKSHOP) && player.distanceToSqr(Vec3.atCenterOf(pos)) < 64.0
                && level.mayInteract(player, pos)
                && (!(player instanceof ServerPlayer server)
                || !player.blockActionRestricted(level, pos, server.gameMode.getGameModeForPlayer()));
    }

    /**
     * Each opening gets a new token, so Select packets from an earlier opening stop matching.
     */
    public static void open(ServerPlayer p, BlockPos pos) {
        if (!allowed(p, p.level(), pos)) return;
        ClayWorkshopMenu.View view = new ClayWorkshopMenu.View(pos, UUID.randomUUID());
        ServerLevel level = p.level();
        p.openMenu(new ExtendedMenuProvider<ClayWorkshopMenu.View>() {
            public ClayWorkshopMenu.View getScreenOpeningData(ServerPlayer player) {
                return view;
            }

            public Component getDisplayName() {
                return WORKSHOP.getName();
            }

            public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
                return new ClayWorkshopMenu(id, inv, view, level);
            }
        });
    }

    private static Block block(String name, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, SanctuaryMod.id(name), block);
    }

    private static Item blockItem(String name, Block block) {
        return Registry.register(BuiltInRegistries.ITEM, SanctuaryMod.id(name),
                new BlockItem(block, new Item.Properties()
                        .setId(ResourceKey.create(Registries.ITEM, SanctuaryMod.id(name)))
                        .useBlockDescriptionPrefix()));
    }

    /**
     * Shared by both blocks: with no loot table, drops come only from the getDrops overrides
     * below, and pistons cannot move either block.
     */
    private static BlockBehaviour.Properties properties(String id) {
        return BlockBehaviour.Properties.of().strength(1.5f).noOcclusion().noLootTable()
                .pushReaction(PushReaction.IMMOVEABLE)
                .setId(ResourceKey.create(Registries.BLOCK, SanctuaryMod.id(id)));
    }

    private Statuary() {
    }

    private static final class SculptureBlock extends Block implements EntityBlock {
        SculptureBlock() {
            super(properties("statuary"));
        }

        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            return new StatuaryEntity(pos, state);
        }

        @Override
        protected List<ItemStack> getDrops(BlockState state, LootParams.Builder context) {
            // When the loot context holds the block entity, the drop carries its sculpture data;
            // otherwise a plain statuary item drops.
            return List.of(context.getOptionalParameter(LootContextParams.BLOCK_ENTITY) instanceof StatuaryEntity entity
                    ? entity.item() : new ItemStack(ITEM));
        }

        @Override
        protected ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state, boolean data) {
            // Pick-block returns the same stack that breaking drops, so the copy keeps its
            // sculpture.
            return level.getBlockEntity(pos) instanceof StatuaryEntity entity ? entity.item() : new ItemStack(ITEM);
        }
    }

    private static final class WorkshopBlock extends Block {
        WorkshopBlock() {
            super(properties("clay_workshop"));
        }

        @Override
        protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                                   Player player, BlockHitResult hit) {
            // Only the server opens the menu, but SUCCESS is returned on both sides so the client
            // also treats the click as handled.
            if (player instanceof ServerPlayer p) open(p, pos);
            return InteractionResult.SUCCESS;
        }

        @Override
        protected List<ItemStack> getDrops(BlockState state, LootParams.Builder context) {
            return List.of(new ItemStack(WORKSHOP_ITEM));
        }
    }
}
