/*
 * Builds, every frame, the render data for an item stack worn as a head cosmetic and writes it
 * into the HeadCosmeticState passed to extract. extract takes one of three paths. Stacks whose
 * block has a block entity, and minecart or boat items, get a per-wearer Visual that owns a
 * private block entity or entity; the Visual is rebuilt only when the item, block or level
 * changes. Blocks with a MODEL shape fill block model state, with a second part for doors and
 * beds, and everything else resolves as an item in the HEAD display context. Visuals live in a
 * WeakHashMap keyed by wearer, the extra BlockModelSet is created on first use, and extract only
 * writes the fields its path needs without clearing the state itself.
 */
package fr.ixrerix.sanctuary.client;

import fr.ixrerix.sanctuary.cosmetics.HeadCosmeticData;
import fr.ixrerix.sanctuary.mixin.HeadBlockEntityAccess;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.BlockModelResolver;
import net.minecraft.client.renderer.block.BlockModelSet;
import net.minecraft.client.renderer.block.model.BlockDisplayContext;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.state.ShulkerBoxRenderState;
import net.minecraft.client.renderer.blockentity.state.SignRenderState;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.BoatItem;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.MinecartItem;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.TypedEntityData;
import net.minecraft.world.level.block.AbstractBannerBlock;
import net.minecraft.world.level.block.AbstractBedBlock;
import net.minecraft.world.level.block.AbstractSkullBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BellBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.EnchantingTableBlockEntity;
import net.minecraft.world.level.block.entity.EnderChestBlockEntity;
import net.minecraft.world.level.block.entity.ShulkerBoxBlockEntity;
import net.minecraft.world.level.block.piston.PistonBaseBlock;
import net.minecraft.world.level.block.piston.PistonHeadBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.PistonType;
import net.minecraft.world.level.storage.TagValueInput;

public final class HeadCosmeticModels {

    private final BlockModelResolver blocks;
    private final ItemModelResolver items;
    /**
     * One display context is reused for every block model update this instance makes.
     */
    private final BlockDisplayContext display = BlockDisplayContext.create();
    /**
     * Weak keys let a wearer's Visual be dropped once nothing else holds that entity.
     */
    private final WeakHashMap<LivingEntity, Visual> visuals = new WeakHashMap<>();
    /**
     * Stays null until extract first needs a model alongside a non-sign block entity render state,
     * and is then built once.
     */
    private BlockModelSet placedBlocks;

    public HeadCosmeticModels(EntityRendererProvider.Context context) {
        this.blocks = context.getBlockModelResolver();
        this.items = context.getItemModelResolver();
    }

    /**
     * partialTick interpolates the shulker lid and is handed to the block entity and entity
     * renderers, while the wearer's tick count paces the animation steps.
     */
    public void extract(
            LivingEntity target,
            EntityRenderState parent,
            ItemStack stack,
            HeadCosmeticState state,
            float partialTick) {
        Minecraft minecraft = Minecraft.getInstance();
        BlockState block = HeadCosmeticData.state(stack);
        // Facing comes from the block state only when the stack's BLOCK_STATE component names
        // FACING explicitly; otherwise the piston is forced to face UP.
        if (block != null && block.getBlock() instanceof PistonBaseBlock) {
            BlockState source = block;
            Direction direction = stack
                    .getOrDefault(DataComponents.BLOCK_STATE, BlockItemStateProperties.EMPTY)
                    .get(PistonBaseBlock.FACING) == null
                    ? Direction.UP
                    : block.getValue(PistonBaseBlock.FACING);
            block = block.setValue(PistonBaseBlock.FACING, direction);
            // An extended piston also gets its head as a separate model in state.pistonHead,
            // facing the same way and sticky when the source block is a sticky piston;
            // state.facing records that direction.
            if (block.getValue(PistonBaseBlock.EXTENDED)) {
                state.facing = block.getValue(PistonBaseBlock.FACING);
                this.blocks.update(
                        state.pistonHead,
                        Blocks.PISTON_HEAD
                                .defaultBlockState()
                                .setValue(PistonHeadBlock.FACING, state.facing)
                                .setValue(PistonHeadBlock.TYPE, source.is(Blocks.STICKY_PISTON)
                                        ? PistonType.STICKY
                                        : PistonType.DEFAULT),
                        this.display);
            }
        }

        // Block entities, minecarts and boats need a live object to render, so they go through
        // this wearer's cached Visual.
        if ((block != null && block.hasBlockEntity())
                || stack.getItem() instanceof MinecartItem
                || stack.getItem() instanceof BoatItem) {
            Visual visual = this.visuals.get(target);
            // The Visual is rebuilt when there is none, when the item differs from the cached one,
            // when the block entity sits in another level or holds another block, or when the cart
            // sits in another level. Otherwise the same objects carry over between frames, so
            // their animations keep their state.
            if (visual == null
                    || visual.stack.getItem() != stack.getItem()
                    || (visual.blockEntity != null
                            && (visual.blockEntity.getLevel() != target.level()
                                    || !visual.blockEntity.getBlockState().is(block.getBlock())))
                    || (visual.cart != null && visual.cart.level() != target.level())) {
                // The block entity is created at the wearer's block position and given the
                // wearer's level; blocks without a block entity leave it null.
                BlockEntity blockEntity = block != null && block.getBlock() instanceof EntityBlock provider
                        ? provider.newBlockEntity(target.blockPosition(), block)
                        : null;
                if (blockEntity != null) {
                    blockEntity.setLevel(target.level());
                }
                // Minecart items map to a cart type through cartType and boat items to the entity
                // type that shares the item's registry id; any other item yields no cart.
                Entity cart = stack.getItem() instanceof MinecartItem
                        ? cartType(stack).create(target.level(), EntitySpawnReason.MOB_SUMMONED)
                        : stack.getItem() instanceof BoatItem
                                ? boatType(stack).create(target.level(), EntitySpawnReason.MOB_SUMMONED)
                                : null;
                if (cart != null) {
                    // The cart takes the wearer's entity id.
                    cart.setId(target.getId());
                }
                // With a block entity the cached stack starts EMPTY, so the component check below
                // sees a difference on the first pass and loads the stack. Without a block entity,
                // the copy lets the item check above detect a swap.
                visual = new Visual(blockEntity == null ? stack.copy() : ItemStack.EMPTY, blockEntity, cart);
                this.visuals.put(target, visual);
            }

            if (visual.blockEntity != null) {
                BlockEntity blockEntity = visual.blockEntity;
                // Block state, item components, BLOCK_ENTITY_DATA and the sanctuary:head_visual
                // data are reapplied only when the worn stack's item or components change, not
                // every frame.
                if (!ItemStack.isSameItemSameComponents(visual.stack, stack)) {
                    blockEntity.setBlockState(block);
                    blockEntity.applyComponentsFromItemStack(stack);
                    TypedEntityData<BlockEntityType<?>> data = stack.get(DataComponents.BLOCK_ENTITY_DATA);
                    if (data != null) {
                        data.loadInto(blockEntity, target.level().registryAccess());
                    }
                    // The sanctuary:head_visual compound may hold a data tag that is loaded into
                    // the block entity, plus serial, event and value ints. Missing keys read as an
                    // empty compound or 0.
                    CompoundTag update =
                            stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                                    .copyTag()
                                    .getCompoundOrEmpty("sanctuary:head_visual");
                    update.getCompound("data").ifPresent(tag -> blockEntity.loadWithComponents(
                            TagValueInput.create(
                                    ProblemReporter.DISCARDING,
                                    target.level().registryAccess(),
                                    tag)));
                    int serial = update.getIntOr("serial", 0);
                    // A missing serial reads 0, which differs from the Visual's starting
                    // Integer.MIN_VALUE, so a first load enters here. A nonzero serial replays the
                    // stored event and value. Serial 0 instead sends event 1, value 0 to chests,
                    // ender chests and shulker boxes, and stops a shaking bell. Example: a chest
                    // stack with no head_visual data reads serial 0 and gets triggerEvent(1, 0)
                    // once.
                    if (serial != visual.serial) {
                        if (serial != 0) {
                            blockEntity.triggerEvent(
                                    update.getIntOr("event", 0),
                                    update.getIntOr("value", 0));
                        } else if (blockEntity instanceof ChestBlockEntity
                                || blockEntity instanceof EnderChestBlockEntity
                                || blockEntity instanceof ShulkerBoxBlockEntity) {
                            blockEntity.triggerEvent(1, 0);
                        } else if (blockEntity instanceof BellBlockEntity bell) {
                            bell.shaking = false;
                            bell.ticks = 0;
                        }
                    }
                    // A positive value marks the visual open, which drives the shulker lid
                    // progress below.
                    visual.open = update.getIntOr("value", 0) > 0;
                    visual.serial = serial;
                    visual.stack = stack.copy();
                }

                ((HeadBlockEntityAccess) blockEntity).sanctuary$position(target.blockPosition());
                // extract runs per frame, but these animation steps run at most once per wearer
                // tick; tick starts at Integer.MIN_VALUE, so the first frame steps as well.
                if (visual.tick != target.tickCount) {
                    if (blockEntity instanceof ChestBlockEntity chest) {
                        ChestBlockEntity.lidAnimateTick(target.level(), blockEntity.getBlockPos(), block, chest);
                    } else if (blockEntity instanceof EnderChestBlockEntity enderChest) {
                        EnderChestBlockEntity.lidAnimateTick(
                                target.level(), blockEntity.getBlockPos(), block, enderChest);
                    } else if (blockEntity instanceof EnchantingTableBlockEntity table) {
                        EnchantingTableBlockEntity.bookAnimationTick(
                                target.level(), blockEntity.getBlockPos(), block, table);
                    }
                    if (blockEntity instanceof BellBlockEntity bell) {
                        // A shaking bell stops and resets once its tick counter reaches 50.
                        if (bell.shaking && ++bell.ticks >= 50) {
                            bell.shaking = false;
                            bell.ticks = 0;
                        }
                    }
                    if (blockEntity instanceof ShulkerBoxBlockEntity) {
                        // The shulker lid moves 0.1 per tick toward open or closed and is clamped
                        // to 0..1, so a full swing takes 10 ticks; previousProgress keeps the
                        // prior value for interpolation.
                        visual.previousProgress = visual.progress;
                        visual.progress = Math.clamp(
                                visual.progress + (visual.open ? 0.1F : -0.1F),
                                0.0F,
                                1.0F);
                    }
                    visual.tick = target.tickCount;
                }

                BlockEntityRenderer renderer =
                        minecraft.getBlockEntityRenderDispatcher().getRenderer(blockEntity);
                if (renderer != null) {
                    // A fresh render state is created and filled each frame and then lit with the
                    // wearer's light in place of the light the renderer computed.
                    state.blockEntity = renderer.createRenderState();
                    renderer.extractRenderState(
                            blockEntity,
                            state.blockEntity,
                            partialTick,
                            target.getEyePosition(),
                            null);
                    state.blockEntity.lightCoords = parent.lightCoords;
                    if (state.blockEntity instanceof ShulkerBoxRenderState shulker) {
                        // The lid progress is overwritten with the Visual's interpolated value;
                        // for example, previousProgress 0.3, progress 0.4 and partialTick 0.5 give
                        // 0.35.
                        shulker.progress =
                                Mth.lerp(partialTick, visual.previousProgress, visual.progress);
                    }
                    // Blocks whose shape is not MODEL, banners and skulls are drawn only by their
                    // block entity renderer. Other blocks fall through so their block model is
                    // filled too, and so does any block entity that has no renderer.
                    if (block.getRenderShape() != RenderShape.MODEL
                            || block.getBlock() instanceof AbstractBannerBlock
                            || block.getBlock() instanceof AbstractSkullBlock) {
                        return;
                    }
                }
            }

            if (visual.cart != null) {
                Entity cart = visual.cart;
                // The cart is placed at the wearer with zero rotation, and its old positions are
                // set equal to the current one, so interpolating by partialTick adds no motion.
                cart.setPos(target.position());
                cart.setYRot(0.0F);
                cart.setXRot(0.0F);
                cart.xOld = cart.xo = cart.getX();
                cart.yOld = cart.yo = cart.getY();
                cart.zOld = cart.zo = cart.getZ();
                state.entityRenderer = minecraft.getEntityRenderDispatcher().getRenderer(cart);
                state.entity = state.entityRenderer.createRenderState(cart, partialTick);
                // The name tag is cleared and the wearer's light applied; the cart path ends here,
                // leaving block and item state unset.
                state.entity.nameTag = null;
                state.entity.lightCoords = parent.lightCoords;
                return;
            }
        }

        if (block != null && block.getRenderShape() == RenderShape.MODEL) {
            if (block.getBlock() instanceof ButtonBlock
                    || block.getBlock() instanceof LeverBlock) {
                // Buttons and levers are raised by one sixteenth of a block.
                state.baseY = 0.0625F;
            }
            state.wraps = HeadCosmeticData.wrapsHead(block);
            state.web = block.is(Blocks.COBWEB);
            // Doors render the lower half in state.block and the upper half in state.second, one
            // block higher.
            if (block.getBlock() instanceof DoorBlock) {
                block = block.setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER);
                state.secondY = 1;
                this.blocks.update(
                        state.second,
                        block.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER),
                        this.display);
            } else if (block.getBlock() instanceof AbstractBedBlock) {
                // Beds render the foot in state.block and the head in state.second, one step along
                // FACING, and the center shifts half a block back to center the pair. For a bed
                // facing north the step is (0, -1), giving secondZ -1 and centerZ 0.5.
                block = block.setValue(AbstractBedBlock.PART, BedPart.FOOT);
                Direction facing = block.getValue(AbstractBedBlock.FACING);
                state.secondX = facing.getStepX();
                state.secondZ = facing.getStepZ();
                state.centerX = -state.secondX * 0.5F;
                state.centerZ = -state.secondZ * 0.5F;
                this.blocks.update(
                        state.second,
                        block.setValue(AbstractBedBlock.PART, BedPart.HEAD),
                        this.display);
            }

            // When a non-sign block entity render state was filled, the model comes from the
            // separate placedBlocks set with a fixed seed of 42 and its own light. That light is
            // 0xF000F0 for emissive blocks and otherwise the block's light emission packed with no
            // sky light; all other blocks use the shared resolver.
            if (state.blockEntity != null && !(state.blockEntity instanceof SignRenderState)) {
                if (this.placedBlocks == null) {
                    this.placedBlocks = new BlockModelSet(
                            minecraft.getModelManager().getBlockStateModelSet(),
                            Map.of(),
                            minecraft.getBlockColors());
                }
                this.placedBlocks.get(block).update(state.block, block, this.display, 42L);
                state.block.blockLightCoords = block.emissiveRendering()
                        ? 0xF000F0
                        : LightCoordsUtil.pack(block.getLightEmission(), 0);
            } else {
                this.blocks.update(state.block, block, this.display);
            }
        } else {
            // Stacks without a MODEL-shaped block, including those with no block state at all,
            // render as an item in the HEAD display context.
            this.items.updateForLiving(
                    state.item,
                    stack,
                    ItemDisplayContext.HEAD,
                    target);
        }
    }

    /**
     * Looks up the entity type whose registry id equals the item's id.
     */
    private static EntityType<?> boatType(ItemStack stack) {
        return BuiltInRegistries.ENTITY_TYPE.getValue(BuiltInRegistries.ITEM.getKey(stack.getItem()));
    }

    /**
     * Maps each special minecart item to its entity type; any other minecart item falls back to
     * the plain minecart.
     */
    private static EntityType<?> cartType(ItemStack stack) {
        if (stack.is(Items.CHEST_MINECART)) {
            return EntityTypes.CHEST_MINECART;
        }
        if (stack.is(Items.FURNACE_MINECART)) {
            return EntityTypes.FURNACE_MINECART;
        }
        if (stack.is(Items.HOPPER_MINECART)) {
            return EntityTypes.HOPPER_MINECART;
        }
        if (stack.is(Items.TNT_MINECART)) {
            return EntityTypes.TNT_MINECART;
        }
        if (stack.is(Items.COMMAND_BLOCK_MINECART)) {
            return EntityTypes.COMMAND_BLOCK_MINECART;
        }
        return EntityTypes.MINECART;
    }

    /**
     * Per-wearer cache of what must persist between frames. blockEntity and cart are fixed for the
     * Visual's life, while stack, serial, open, tick and the progress values track the last
     * applied stack and the animation.
     */
    private static final class Visual {

        /**
         * The last stack applied, which is EMPTY until the first load when a block entity is
         * present.
         */
        private ItemStack stack;
        private int tick = Integer.MIN_VALUE;
        private int serial = Integer.MIN_VALUE;
        private boolean open;
        private float progress;
        private float previousProgress;
        private final BlockEntity blockEntity;
        private final Entity cart;

        private Visual(ItemStack stack, BlockEntity blockEntity, Entity cart) {
            this.stack = stack;
            this.blockEntity = blockEntity;
            this.cart = cart;
        }
    }
}
