/*
 * Runs a 27-furnace machine as one pool. Each tick visits every member furnace once, starting at a
 * position that rotates with game time. A cold furnace may take a neighbour's heat or swap in a
 * neighbour's fuel, then gets the standard furnace tick with the NATIVE flag raised. After the
 * pass, furnaces that were not ticked lose one heat, and every member's LIT state is set to
 * whether any member still has heat.
 */
package fr.ixrerix.sanctuary.multiblock;

import fr.ixrerix.sanctuary.mixin.MultiblockFurnaceAccess;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** One shared 27-slot furnace capacity for a furnace machine. */
public final class MultiblockCooking {
    /**
     * Raised only while tick runs serverTick, so code reached from inside that call can tell
     * through nativeTick that this loop made it; each thread has its own flag.
     */
    private static final ThreadLocal<Boolean> NATIVE = ThreadLocal.withInitial(() -> false);

    public static boolean nativeTick() {
        return NATIVE.get();
    }

    private static MultiblockFurnaceAccess access(AbstractFurnaceBlockEntity furnace) {
        return (MultiblockFurnaceAccess) furnace;
    }

    /**
     * Finds the recipe for input slot 0 and accepts only when its result fits output slot 2:
     * either the slot is empty, or it holds the same item and components with room under the
     * smaller stack limit. Since && binds tighter than ||, an empty output skips the stacking
     * test. For example, 60 plus a result of 1 against a limit of 64 passes, and 64 plus 1 fails.
     */
    public static boolean canCook(ServerLevel level, AbstractFurnaceBlockEntity furnace) {
        if (furnace.getItem(0).isEmpty()) return false;
        SingleRecipeInput input = new SingleRecipeInput(furnace.getItem(0));
        RecipeHolder<? extends AbstractCookingRecipe> recipe =
                access(furnace).sanctuary$recipes().getRecipeFor(input, level).orElse(null);
        if (recipe == null) return false;
        ItemStack out = recipe.value().assemble(input);
        ItemStack current = furnace.getItem(2);
        return !out.isEmpty() && (current.isEmpty() || ItemStack.isSameItemSameComponents(current, out)
                && current.getCount() + out.getCount() <= Math.min(out.getMaxStackSize(), furnace.getMaxStackSize()));
    }

    public static void tick(ServerLevel level, MultiblockData.Machine machine) {
        ArrayList<AbstractFurnaceBlockEntity> furnaces = new ArrayList<>();
        // Every member position must hold a furnace block entity; the list keeps members() order.
        for (BlockPos pos : machine.members()) furnaces.add((AbstractFurnaceBlockEntity) level.getBlockEntity(pos));
        Set<AbstractFurnaceBlockEntity> used = Collections.newSetFromMap(new IdentityHashMap<>());
        // Rotating the start means no furnace is always first to borrow heat or fuel; at game time
        // 100 the pass visits 19 to 26, then 0 to 18.
        int start = Math.floorMod(level.getGameTime(), 27);
        for (int step = 0; step < 27; step++) {
            AbstractFurnaceBlockEntity furnace = furnaces.get((start + step) % 27);
            MultiblockFurnaceAccess acc = access(furnace);
            if (!canCook(level, furnace)) {
                // A furnace that cannot cook loses two progress points per tick, never dropping
                // below zero.
                if (acc.sanctuary$progress() > 0) {
                    acc.sanctuary$progress(Math.max(0, acc.sanctuary$progress() - 2));
                    furnace.setChanged();
                }
                continue;
            }

            // Sans chaleur, le four reprend celle d'un voisin chaud et adapte sa progression à la vitesse du voisin.
            if (acc.sanctuary$heat() <= 1) {
                for (AbstractFurnaceBlockEntity donor : furnaces) {
                    MultiblockFurnaceAccess donorAccess = access(donor);
                    if (donor != furnace && donorAccess.sanctuary$heat() > 1) {
                        // When the donor runs at another speed, cook time is rescaled by old over
                        // new speed, and progress is scaled in proportion, rounding up; the long
                        // cast keeps progress times next from overflowing. For example, total 200
                        // going from speed 1 to 2 with progress 50 gives next 100 and progress
                        // (5000 + 199) / 200 = 25.
                        if (acc.sanctuary$speed() != donorAccess.sanctuary$speed()) {
                            int total = Math.max(1, acc.sanctuary$total());
                            float old = acc.sanctuary$speed();
                            acc.sanctuary$speed(donorAccess.sanctuary$speed());
                            int next = Math.max(1, (int) Math.ceil(total * Math.max(0.0001F, old) / Math.max(0.0001F, acc.sanctuary$speed())));
                            acc.sanctuary$progress((int) (((long) acc.sanctuary$progress() * next + total - 1L) / total));
                            acc.sanctuary$total(next);
                        }
                        // The first donor in list order gives up all its heat, and its totalHeat
                        // is copied over.
                        acc.sanctuary$heat(acc.sanctuary$heat() + donorAccess.sanctuary$heat());
                        acc.sanctuary$totalHeat(donorAccess.sanctuary$totalHeat());
                        donorAccess.sanctuary$heat(0);
                        furnace.setChanged();
                        donor.setChanged();
                        break;
                    }
                }
            }

            // If the furnace is still cold with no burnable fuel, it swaps fuel slots with the
            // first other furnace holding usable fuel; that donor receives this furnace's stack,
            // even an empty one.
            if (acc.sanctuary$heat() <= 1 && acc.sanctuary$fuel(level, furnace.getItem(1)) <= 0) {
                for (AbstractFurnaceBlockEntity donor : furnaces) {
                    if (donor != furnace && acc.sanctuary$fuel(level, donor.getItem(1)) > 0) {
                        ItemStack old = furnace.getItem(1);
                        furnace.setItem(1, donor.getItem(1));
                        donor.setItem(1, old);
                        donor.setChanged();
                        furnace.setChanged();
                        break;
                    }
                }
            }

            // try/finally clears the flag even if the standard tick throws.
            if (acc.sanctuary$heat() > 1 || acc.sanctuary$fuel(level, furnace.getItem(1)) > 0) {
                NATIVE.set(true);
                try { AbstractFurnaceBlockEntity.serverTick(level, furnace.getBlockPos(), furnace.getBlockState(), furnace); }
                finally { NATIVE.remove(); }
                furnace.setChanged();
                used.add(furnace);
            }
        }
        for (AbstractFurnaceBlockEntity furnace : furnaces) {
            MultiblockFurnaceAccess acc = access(furnace);
            if (!used.contains(furnace) && acc.sanctuary$heat() > 0) {
            // Les fours qui n'ont pas tourné ce tick perdent un point de chaleur.
                acc.sanctuary$heat(acc.sanctuary$heat() - 1);
                furnace.setChanged();
            }
        }
        // LIT is shared: all 27 blocks show lit while any member has heat, and a block is only
        // updated when its state differs.
        boolean warm = furnaces.stream().anyMatch(furnace -> access(furnace).sanctuary$heat() > 0);
        for (AbstractFurnaceBlockEntity furnace : furnaces) {
            BlockState state = furnace.getBlockState();
            if (state.getValue(AbstractFurnaceBlock.LIT) != warm) {
                level.setBlockAndUpdate(furnace.getBlockPos(), state.setValue(AbstractFurnaceBlock.LIT, warm));
            }
        }
    }
}
