// Stand-in for JEI's CatalogueAccess: only what Sanctuary calls.
package mezz.jei.api.sanctuary;

import java.util.List;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import mezz.jei.api.recipe.category.IRecipeCategory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class CatalogueAccess {
    /** Whether the catalogue may be shown at all. */
    public static BooleanSupplier allowed = () -> true;
    /** Whether JEI's configuration button is shown. */
    public static BooleanSupplier configButtonVisible = () -> true;
    /** Whether recipe blueprints are offered. */
    public static BooleanSupplier blueprints = () -> false;
    /** Whether a recipe of a category is shown. */
    public static BiPredicate<IRecipeCategory<?>, Object> recipe = (category, r) -> true;
    /** Whether an item is shown in the ingredient list. */
    public static Predicate<ItemStack> ingredient = stack -> true;
    /** The slots recipe transfer may use for a menu, given the ones JEI would use. */
    public static BiFunction<AbstractContainerMenu, List<Slot>, List<Slot>> inventory = (menu, slots) -> slots;
    private CatalogueAccess() { }
}
